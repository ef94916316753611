/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with an
 * AudioCacheService handling downloaded copies of tracks. onStart binds both services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them again, so the
 * two must stay paired. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the playlist manager service, which reports back through
 * broadcasts that PlaylistManagerReceiver turns into a new list and pushes to the player. Service
 * broadcasts about state, position and title keep the controls bar current, and a CacheSyncTask
 * brings row cache states in line once the cache service connects. Context menu actions either set
 * a track as a ringtone (after a write-settings and storage permission chain) or fetch track info
 * in the background for a dialog, while shuffle and repeat modes live in shared preferences and
 * are copied onto both the local and the service playlist.
 */
package com.pelralor.acc;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * AudioActivity displays a list of tracks and provides controls for playing,
 * pausing and stopping the track.
 */
public class Audio453985 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ready = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast already showing instead of stacking several toasts.
     */
    private Toast toast = null;
    // 0xdfffffff marks a colour that has not been resolved from the theme yet
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors sets it to
     * the toolbar theme's secondary text colour, falling back to activeColor when no toolbar theme
     * resolves.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Background colour of the controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady; it stays unset when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Other methods compare it with the no_track string to
     * decide whether a new title may replace it, and it is saved in instance state so the title
     * survives recreation.
     */
    private String statusText;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * choose between binding again and just refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while a connection is still pending; onStop clears it together with
     * serviceBound.
     */
    private boolean serviceStarting = false;

    /**
     * These switches gate both the context menu entries built in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected, so turning one off hides the entry and ignores a
     * stray selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility to apply to the current time on the next blink tick; the blinker inverts it after
     * each tick.
     */
    private boolean titleVisible = false;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity, so work posted to it (the track info dialog, removing the
     * progress dialog) runs on the thread that created the activity, even when a result arrives
     * from a background task.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means nothing to play. It is
     * consumed once, by onServiceConnected or setupPlaylistView, whichever finds both a playlist
     * and a service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Ringtone action (1 ringtone, 2 notification, 3 alarm) and row position kept across a
     * permission dialog or the write settings screen, so the action can resume when the answer
     * comes back. Both are -1 when nothing is pending and are reset after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Each receiver field is non-null only while that receiver is registered, between onStart and
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts only; obtained in onCreate before onStart registers the receivers through
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Started each time the cache service connects and cancelled in onStop; onPostExecute checks
     * isCancelled so a cancelled run does not touch the list.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refresh menu item, kept only while refreshNeeded is true; startRefreshing and stopRefreshing
     * swap its action view between a progress layout and none.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is found. Saved in instance state.
     */
    private boolean refreshPending;
    /**
     * True when the playlist is expandable; otherwise onCreateOptionsMenu removes the refresh
     * item.
     */
    private boolean refreshNeeded;

    /**
     * The list shown in the RecyclerView. When the service already holds the same list, this field
     * is switched to the service's instance so both sides share the current index and modes.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and kept after a disconnect; onDestroy drops it.
     * Every use checks for null because the service may not be connected yet.
     */
    private AudioService audioService;
    /**
     * Looked up again in refreshPlayerUi and cleared in onStop, so the view is never kept across a
     * stop.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared in playTrack and onStop. refreshPlayerUi treats a null titleView as "no title shown
     * yet" and replaces the title with the service's now-playing text, so clearing it forces a
     * title refresh after a new track starts.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resource
     * arrays; saved in instance state and read by onStop and onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Resolved once in onCreate through ColorUtils.getDefault; share actions use it to name the
     * app when no track label is available.
     */
    int defaultAppNameRes = -1;

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies titleVisible to the current time view and then inverts it, so the time
        // alternates between shown and hidden. stopTitleBlink ends this and leaves the view
        // visible.
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Brings the screen in line with the service when the connection arrives: draws the controls,
     * restores a paused blink, reconciles the two playlists and starts any requested auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder
                 service) {
            // The service comes out of the binder's held reference; audioService is checked for
            // null below before any state is read from it.
            AudioBinder binder = (AudioBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            // Drawn first so the controls reflect the service even when no playlist has loaded
            // yet.
            refreshPlayerUi();

            if (audioService != null) {
                // A pause that happened while the receivers were unregistered never reached this
                // screen, so the blink is started here from the service's current state.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.State state =
                            audioService.getState();
                    if (state == AudioService.State.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list (null or size 0) takes this activity's list, starts from
                // index 0 and does not resume on its own.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {

                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play row wins over playFirstTrack; both flags are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // The indicators follow the stored preference values, which may differ from what the
            // service's list held.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference, and onStop still
            // unbinds because of serviceBound or serviceStarting.
            serviceBound = false;
        }
    };

    /**
     * cacheBound is true while cacheConnection is bound; onStop unbinds and clears cacheService as
     * well.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheServiceApi cacheHelper;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder
                service) {
            AudioBinder binder = (AudioBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            // The shared file is selected before the activity-specific file name is handed to
            // mergeAndDelete, so the shared file is in place when that call runs.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio" + "453985" + "_cache.dat");

            // A new task runs on every connection. Its activity field is set before execute
            // because doInBackground reads the playlist and both services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio453985.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Turns player broadcasts into updates of the controls bar. Every broadcast is ignored unless
     * the service is playing this activity's list, so a different list's playback never rewrites
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.sampleapp.acc.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.sampleapp.acc.extra.STATE");
                intent.getIntExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);

                // STATE must be the exact name of a State constant; a missing or unknown
                // value throws here.
                AudioService.State state = AudioService.State
                        .valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button at once and resets
                    // progress to zero before the track actually starts.
                    case Preparing: {

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    }
                    // Playing redraws the whole bar, which also restarts the once-a-second
                    // progress updates.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused shows the play button and makes the current time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    }
                    case Stopped: {
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A title that is empty or the no_track placeholder is left as it is; any
                        // real track title is cleared. For example, with "Song A" showing, a
                        // Stopped broadcast blanks the title.
                        if (statusText == null || statusText.equals(
                                getString(R.string
                                        .no_track))) {
                        } else
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }

                // Rows show per-track state, so the whole list is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.sampleapp.acc.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlayerUi sets from getDuration, so it can be applied directly as
                    // progress.
                    int position = intent.getIntExtra(
                            "com.sampleapp.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.sampleapp.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
                    (action)) {
                String text = intent.getStringExtra("com.sampleapp.acc.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. While stopped, a real
                // title arriving when a real title is already shown is replaced by an empty
                // string, matching the cleared title the Stopped case leaves.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.sampleapp.acc.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.sampleapp.acc.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.sampleapp.acc.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * When true, track 0 is played once both the playlist and the service are available; it is
     * cleared after use in onServiceConnected and setupPlaylistView.
     */
    private boolean playFirstTrack;
    /**
     * Set while a configuration change is retaining the instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Polls the service position every 1000 ms and shows it on the seek bar and time label. It
     * reposts itself only while isPlaying is true, so the loop ends by itself on pause or stop,
     * and refreshPlayerUi starts it again. A position of -1 is set as progress with the label
     * reading 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Brings the cache states of the playlist items in line with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; every read of the playlist and the services
         * goes through this reference.
         */
        Audio453985 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the background pass changed a cache
         * state and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            String url;
            boolean update = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Both connectivity checks are made once per pass and reused for every row.
                boolean wifi = ConnectivityChecker.isWifiConnected(),
                        download = ConnectivityChecker.isDownloadAllowed();

                if (activity.audioService != null) {

                    // When the service is on another list, AudioItem.empty() stands in for its
                    // current item, so isSameAs never marks a row of this list as current.
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity
                            .audioService.getPlaylist());

                    AudioItem currentItem = isPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Cancellation from onStop is checked per row, so a long list stops early
                        // without finishing its writes.
                        if (isCancelled()) break;

                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {

                            url = listItem.uri;
                            boolean isCurrent = listItem.isSameAs
                                    (currentItem);

                            // Untracked urls have no cache entry and are skipped for the file
                            // checks; the current-row update below still applies to them.
                            if (activity.cacheService.isTracked(url)) {

                                boolean present = false;
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // present becomes true only with Wi-Fi connected, a non-empty path
                                // and an existing file; in every other case it stays false and a
                                // cached item loses its cached flag.
                                if (cacheItem.cached) {
                                    if (wifi && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path
                                            .length() > 0) {
                                        File cachedFile = new File
                                                (activity.cacheService.getItemPath(cacheItem
                                                        .path));
                                        if (cachedFile.exists()) present =
                                                true;
                                    }
                                    if (!present) {

                                        update = true;

                                        activity.cacheService.setItemFlag(url, false);
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {

                                    if (wifi && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path
                                            .length() > 0) {
                                        File cachedFile = new File
                                                (activity.cacheService.getItemPath(cacheItem
                                                        .path));
                                        if (cachedFile.exists()) present =
                                                true;
                                    }

                                    if (present) {
                                        update = true;

                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        update = true;
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.NONE);
                                    }
                                }

                                // state comes from cacheItem, which was fetched before the writes
                                // above.
                                CacheItem.Status state = cacheItem.state;

                                // A queued item starts downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (download && state == CacheItem.Status
                                        .QUEUED) {

                                    if (listItem.isCacheable() && !listItem
                                            .type.isLiveStream()) {
                                        activity.cacheService.download(listItem.uri);
                                    }
                                }
                                else if (state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) {
                                    if (!isPlaylist || !isCurrent) {
                                        update = true;
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.STOPPED);
                                    }
                                }
                            }

                            // The service's current row always gets the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the row's state unchanged.
                            if (isPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    update = true;
                                    if (activity.audioService.isStreaming()) activity.cacheService.setItemStatus(url,
                                            CacheItem.Status.STREAMING);
                                    else activity.cacheService.setItemStatus(url,
                                            CacheItem.Status.PLAYING);
                                }
                                else if (activity.audioService.isPaused()) {
                                    update = true;
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.Status.PAUSED);
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service there is no current row, so this pass only checks
                    // cached and downloaded files.
                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) break;

                        item = activity.playlist.getItem(i);

                        if (item != null) {

                            url = item.uri;

                            if (activity.cacheService.isTracked(url)) {
                                boolean present = false;

                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {

                                    if (wifi && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path
                                            .length() > 0) {
                                        File cachedFile = new File
                                                (activity.cacheService.getItemPath(cacheItem
                                            .path));
                                        if (cachedFile.exists()) present =
                                                true;
                                    }

                                    if (!present) {
                                        update = true;
                                        activity.cacheService.setItemFlag(url, false);
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {

                                    if (wifi && activity.cacheService != null && cacheItem
                                            .path != null && cacheItem.path
                                            .length() > 0) {
                                        File cacheFile = new File
                                                (activity.cacheService.getItemPath(cacheItem
                                        .path));
                                        if (cacheFile.exists()) present =
                                                true;
                                    }

                                    if (present) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.NONE);
                                    }

                                    // Any DOWNLOADED row counts as a change here, whether it was
                                    // flagged or reset.
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because AsyncTask passes an Object to onPostExecute, which unboxes it again.
            return new Boolean(update);
        }

    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces this activity's
     * list and is passed on to the service, a list that could not be loaded triggers expansion,
     * and errors stop the refresh spinner where needed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced: false without a service, true when the
                // service holds no list, and otherwise whether the service holds the same list as
                // this activity.
                boolean wasPlaying = (audioService == null ? false :
                        audioService.getPlaylist() == null ? true : audioService
                                .getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap and written onto the loaded list, so the
                // user's shuffle and repeat choices carry over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio453985_PlaylistManager
                        .getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run before setupPlaylistView so the service points at the new list, and
                    // the new list carries the service's current index and state, before the rows
                    // are drawn.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the playlist file through the manager.
                    savePlaylist();

                    // A service that was on this list, or on none, is moved onto the new instance
                    // and starts from index 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The title blink is restored after the redraw when the service is paused on
                    // this list.
                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.State state =
                                    audioService.getState();

                            if (state == AudioService.State.Paused) {
                                if (titleBlinker != null)
                                    titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be read, so the list is expanded from the resource arrays,
                // which also shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as for a loaded list, except the list is not saved here; the expand
                // intent asks the manager to save after expanding.
                boolean wasPlaying = (audioService == null ? false :
                        audioService.getPlaylist() == null ? true : audioService
                                .getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio453985_PlaylistManager
                        .getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is finished, whether or not a list came back.
                stopRefreshing();
            }
            else if ("com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must be the exact name of a PlaylistStatus constant, since
                // valueOf throws for any other value; only ERROR_EXPANDING stops the spinner.
                String statusCodeString = intent.getStringExtra
                        ("com.sampleapp.acc.PlaylistManager.extra.STATUS");

                if (statusCodeString != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf
                            (statusCodeString);

                    switch (statusCode) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.sampleapp.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.sampleapp.acc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share text for one track: the title, then album, artist and year in parentheses
     * when present, then the uri for remote items, all wrapped in the listening_to string. For
     * example, title "Song" with artist "Band" only gives "Song (Band)"; with album "Live" as well
     * it gives "Song (Live, Band)". Without a title the label is the uri, or empty when there is
     * none.
     */
    private String buildTrackLabel(AudioItem item) {

        String label = "";
        if (item != null) {
            label = item.title;

            if (label != null && label.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    label += " (";

                    // With an album, artist and year follow it after commas; without one, the
                    // artist leads and a comma appears only when both artist and year are present.
                    if (haveAlbum) {
                        label += album;
                        if (haveArtist) label += ", " + artist;
                        if (haveYear) label += ", " + year;
                    }
                    else {
                        if (haveArtist) label += artist;
                        if (haveYear) label += (haveArtist ? ", " : "") + year;
                    }
                    label += ")";
                }

                // The uri is appended only when the track has a title; a track without a title
                // already uses the uri as its whole label.
                if (item.isRemote()) {
                    if (label.length() > 0) label += " ";
                    label += item.uri;
                }
            }
            else {

                label = item.uri;
                if (label == null || label.length() <= 0) {
                    label = "";
                }
                else {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Runs a ringtone action (1 ringtone, 2 notification, 3 alarm) once external storage write
     * permission is held. Without it, the request code and row are stored and either a rationale
     * dialog or a direct permission request follows; onRequestPermissionsResult then continues.
     * With permission, the action runs at once and the pending values are cleared.
     */
    private void runWithStoragePermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(Audio453985.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (Audio453985.this, Manifest.permission
                            .WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface
                                                              dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode at this point, so onRequestPermissionsResult
                                        // receives the same code 1 to 3.
                                        ActivityCompat.requestPermissions
                                                (Audio453985.this, new
                                                                String[]{Manifest
                                                                .permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    }
                                    // Cancel and any other button drop the pending action, so a
                                    // later permission result cannot act on an old row.
                                    case DialogInterface.BUTTON_NEGATIVE: {

                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {

                ActivityCompat.requestPermissions(Audio453985
                                .this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {

            // Codes other than 1 to 3 do nothing but still clear the pending values.
            switch (requestCode) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. maxReadAge is passed as
     * MAX_AGE_MILLISECS; 0 is used when track info is being restored. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxReadAge) {

        Intent intent = new Intent("com.sampleapp.acc.Audio453985.PlaylistManager.action.LOAD", null, this,
                Audio453985_PlaylistManager.class);

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME",
                "Audio453985_playlist.json");

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxReadAge);

        startService(intent);
    }

    /*
     * Track Info dialog
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in the info dialog; saved in instance state and applied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track fields hold the text of the info dialog. They are filled by showTrackInfo, saved
     * in instance state and read in onPrepareDialog, where an empty field hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched while the progress dialog (3) is up; saved in instance
     * state so a recreated activity starts the lookup again, and cleared once the result is shown
     * or cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Url of the last live stream whose lookup returned null; it is set from the lookup's result
     * callback and read when the next lookup is chosen, and it survives recreation through
     * instance state.
     */
    volatile String lastBadUrl;

    /**
     * Shows the info dialog for a finished lookup. All work is posted to the handler: the progress
     * dialog is removed, the text fields are filled and dialog 2 is shown, so onPrepareDialog
     * reads the new values. A null or empty result shows only the item title and description.
     */
    void showTrackInfo(final AudioItem originalItem, final TrackData result) {

        currentTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                public final void run() {

                    removeDialog(3);

                    String shoutcastText = "";

                    if (result == null || result == TrackData.empty()) {
                        trackTitle = originalItem.title;

                        shoutcastText = "";
                    }
                    else {

                        // The line separator keeps each status line on its own row in the dialog.
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title, the title reads as the title, a blank line, then the
                        // song title.
                        trackTitle = result.getSongTitle().length() > 0 ?
                                originalItem.title + lineSeparator + lineSeparator +

                                        result.getSongTitle() : originalItem
                                        .title;

                        // Builds the status lines: online when result.status is non-zero and
                        // offline otherwise, then current and unique listeners, peak, maximum and
                        // bitrate, each separated by a line break.
                        shoutcastText = getString(result.status != 0 ?

                                        R.string.metadata_status_online : R.string
                                        .metadata_status_offline) + lineSeparator + getString(R.string
                                .metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator + getString
                                (R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator + getString(R.string
                                .metadata_max_listeners,
                                result.maxListeners) + lineSeparator + getString
                                (R.string.metadata_bitrate,
                                        result.bitrate);
                    }

                    trackShoutcast = shoutcastText;
                    // Artist, album and year are always cleared, so those sections are hidden for
                    // a fetched result.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = originalItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentUrl(originalItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadUrl; a null url always gives false.
     */
    private boolean isDifferentUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, redraws the indicator,
     * stores the mode under PLAYLIST_MODE and optionally shows a toast. The service list is
     * shuffled only when its order differs from the freshly shuffled local list, so a list shared
     * between the two is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local list there is nothing to compare with, so the service list is
                // always shuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffle on keeps the current drawable and tints it with activeColor; off and any other mode
     * reset the drawable and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local list, redraws the indicator
     * and stores the mode under REPEAT_MODE; a toast follows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK uses its own repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils
                            .getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads the repeat mode from the app preferences, defaulting to OFF. valueOf throws for a
     * stored name that is not a RepeatMode constant; the fallbacks to the playlist, then the
     * service, then OFF are reached only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it receives, so
     * callers handle OK and Cancel in a single switch; back or an outside tap goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener positiveListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dlg = new AlertDialog.Builder(this).setMessage((message))
                .setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton
                        (android.R.string.cancel, positiveListener).setOnCancelListener
                        (cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Tints the controls bar. overrideColor -1 means "take the toolbar theme's primary text
     * colour"; when no toolbar theme resolves, activeColor keeps its previous value. Play, pause,
     * prev, next and the time and title texts get activeColor, while the shuffle and repeat
     * indicators get inactiveColor until their own update runs.
     */
    private void applyThemeColors(int overrideColor) {

        int themeId;
        if (overrideColor == -1) {
            themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                overrideColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeFor(this,
                        themeId));
                activeColor = overrideColor;
            }
        }
        else activeColor = overrideColor;

        inactiveColor = activeColor;
        themeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            // activeColor is passed as the fallback, and inactiveColor already equals it, so
            // without a toolbar theme both states share one colour.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils
                    .getThemeFor(this, themeId), activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v = (TextView)findViewById(R.id.track_title);
        if (v != null) v.setTextColor(activeColor);
        v = (TextView)findViewById(R.id.time_current);
        if (v != null) v.setTextColor(activeColor);

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (TextView)findViewById(R.id.time_total);
        if (v != null) v.setTextColor(activeColor);
    }

    /**
     * A toolbar colour of -1 leaves the controls background as it is; the body text colour is
     * always passed on, where -1 again means a theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {

        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id
                    .music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * Empty or null messages are ignored, so callers may pass null to mean "no toast".
     */
    private void showToast(String message) {

        if (message == null || message.length() <= 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Hands one playlist row to SetRingtoneService with the item, the playlist folder and the
     * ringtone type. It refuses with a toast when external storage is not mounted, there is no
     * playlist, the position is invalid, the item is a live stream, or a phone ringtone is
     * requested on a device without telephony; notification and alarm sounds do not need
     * telephony.
     */
    private void setRingtone(int position, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sampleapp.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity have names; any other value
     * throws, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * Starts playback of one row: the local list's current index moves to the row, the service
     * receives the list from index 0 without auto-resume, and a play intent carries the row as
     * TRACK_INDEX. Without a service, only the index moves. After starting, it binds if not yet
     * bound or redraws the controls.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a row the adapter cannot return starts nothing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so the next redraw treats the title as unset and shows the new track's
                // text.
                titleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Redraws the controls bar from the service. Only when the service is playing this activity's
     * list is the bar live: the seek bar maximum becomes the duration, position and time labels
     * are filled, progress polling starts while playing and the seek listener is attached.
     * Otherwise everything resets to 0:00 with the no_track title.
     */
    void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is shown yet or the
                    // placeholder is showing, so an error message or a cleared title is kept.
                    if (titleView == null || statusText == null || statusText.equals
                            (getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeString = "";
                    // A position of -1 is shown as 0:00 with zero progress; a duration of -1
                    // likewise shows 0:00 as total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                    seekBar.setProgress(0);

                // A fresh listener is attached on every redraw. A user drag seeks only while the
                // service still plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar
                        .OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is looked up on first use and then kept.
     */
    private void setCurrentTime(String timeString) {

        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {

        if (totalTimeView == null) totalTimeView =
                (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Leaves the time visible, so stopping in the hidden phase of the blink does not leave the
     * label blank. Nothing happens while the view has not been found yet.
     */
    void stopTitleBlink() {

        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service is on
     * this list, play in every other case, so a service playing another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        int matching = (isPlaying && isPlayingCurrentPlaylist() ? 1 : 0);

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (matching == 1) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (matching == 1) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the title
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * isSamePlaylist receives the service's list as it is, which may be null when the service
     * holds none.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M, writing system settings needs no run-time grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {

        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Explains the need to write system settings and, on OK, opens the system screen for this
     * package with request code 50. The ringtone action and row are stored first, so
     * onActivityResult can resume with the storage permission step; Cancel or dismissal clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));

                                // answered in onActivityResult
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = (telephonyManager == null || telephonyManager
                .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        Audio453985.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Group ids 1 to 4 and 6 match the cases in
     * onContextItemSelected, and each item id carries the row position, so the handler knows which
     * track was chosen. The ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The track info entry is added only for a row with an item; the other entries
                    // are added even when the item is null.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled) {
                    if (hasTelephony()) menu.add(1, position, 0, R.string
                            .audio_context_menu_ringtone);
                }
                if (notificationEnabled) menu.add(2, position, 0, R.string
                        .audio_context_menu_notification_sound);

                if (alarmEnabled) menu.add(3, position, 0, R.string
                        .audio_context_menu_alarm_sound);

                if (shareEnabled) menu.add(4, position, 0, R.string
                        .audio_context_menu_share);
            }
        }

    }

    /**
     * The share item is pinned to the toolbar when sharing is enabled and removed otherwise. The
     * refresh item is kept only for an expandable list, and a spinner requested before the menu
     * existed starts now that the item can hold it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {

            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) startRefreshing();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always match the
     * stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                // OFF and any other mode leave repeat_mode_off checked.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the same layout slot that onCreate fills.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is filled from the track fields, hiding each section whose text is empty. Preparing
     * dialog 3, the progress dialog, is what starts the metadata lookup for pendingItem, so
     * showing it after recreation restarts an interrupted lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {

                if (showingTrackInfo && trackInfoView != null) {
                    TextView label = (TextView)trackInfoView.findViewById(R
                            .id.title_text);
                    // An empty title shows the track_has_no_title string instead.
                    if (label != null) label.setText((trackTitle != null &&
                            trackTitle.length() > 0) ? trackTitle : getString
                            (R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id
                            .artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id
                            .artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R
                            .id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) artistHeading
                                .setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility
                                (View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading
                                .setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility
                                (View.GONE);
                        if (artistText != null) artistText.setVisibility
                                (View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id
                            .album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R
                            .id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading
                                .setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility
                                (View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading
                                .setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility
                                (View.GONE);
                        if (albumText != null) albumText.setVisibility
                                (View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id
                            .year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R
                            .id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility
                                (View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View
                                .VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility
                                (View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View
                                .GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id
                            .shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id
                            .shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R
                            .id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility
                                (View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View
                                .VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility
                                (View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View
                                .GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility
                                (View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id
                            .description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id
                            .description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R
                            .id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading
                                .setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility
                                (View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out its
                                // text; scrolling earlier would have no height to move through.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading
                                .setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility
                                (View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility
                                (View.GONE);
                    }

                }
                break;
            }
            case 3: {
                // The item is copied into a final local because the result handlers below run
                // later and must show the item that was asked about.
                final AudioItem originalItem = pendingItem;
                if (originalItem != null) {

                    if (originalItem.type.isLiveStream()) {

                        // A live stream is queried only when its url differs from lastBadUrl, the
                        // last stream that gave no status. Otherwise the info is shown without
                        // status lines.
                        if (isDifferentUrl(originalItem.uri)) {
                            pendingItem = originalItem;
                            TrackInfoUrlTask.ResultHandler resultHandler =
                                    new TrackInfoUrlTask.ResultHandler() {

                                        // A null result records this stream as lastBadUrl, so the
                                        // next request for the same stream skips the lookup.
                                        public void onTrackInfoResult(TrackData result) {
                                            if (result == null)
                                                lastBadUrl = originalItem.uri;
                                            showTrackInfo(originalItem, result);
                                        }
                                    };

                            MetadataTask metadataTask = new MetadataTask(resultHandler);
                            currentTask = metadataTask;

                            metadataTask.execute(new String[]{originalItem.uri});
                        }
                        else
                            showTrackInfo(originalItem, TrackData.empty());
                    }
                    else {
                        pendingItem = originalItem;

                        TrackInfoUrlTask.ResultHandler resultHandler =
                                new TrackInfoUrlTask.ResultHandler() {

                                    public void onTrackInfoResult(TrackData result) {
                                        showTrackInfo(originalItem, result);
                                    }
                                };

                        // Assets are read through a file descriptor from the asset manager; other
                        // items are looked up by url.
                        if (originalItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(
                                    resultHandler);
                            currentTask = assetTask;
                            try {
                                String path = originalItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Folder "music" and uri "a.mp3" open "music/a.mp3". A screen
                                // recreated during the lookup may have no playlist yet.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(originalItem, TrackData.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoUrlTask urlTask = new TrackInfoUrlTask(resultHandler);
                            currentTask = urlTask;

                            urlTask.execute(new String[]{originalItem.uri});
                        }
                    }
                }
                else {

                    // Without a pending item, for example after the lookup already finished before
                    // recreation, the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Dialog 2 is the track info dialog; its view is inflated here and kept in trackInfoView. OK
     * and cancel both clear showingTrackInfo, so it is not reopened after recreation. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton
                                (android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int button) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {

                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancel with no running task leaves the dialog to close on its own
                        // without clearing pendingItem.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Saves the lookup in progress, the info dialog text and scroll position, the refresh and
     * expansion flags and the title text, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll position is captured only while the info dialog is showing; otherwise the
            // saved value is left out and onCreate restores 0.
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Items not handled here, and the shuffle items, which leave isHandled false, are also passed
     * to the base class. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;

        switch (item.getItemId()) {

            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                Audio453985.getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
            case R.id.share: {

                // Share text prefers what the service is playing, skipping the no_track
                // placeholder and adding the uri for remote items. Otherwise it uses the
                // playlist's current row, and when both give nothing it names the app.
                String listening = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R
                            .string.no_track))) listening = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listening.length() > 0) listening += " ";
                        listening += currentItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem currentItem = playlist.getCurrentItem();
                    listening = buildTrackLabel(currentItem);

                }
                if (listening.length() == 0) listening = getString(R.string
                        .listening_to, ColorUtils.resolve(this, defaultAppNameRes));

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);

                isHandled = true;
                break;
            }
            case R.id.goto_current_track: {

                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            // Sends the stop action to the service; the menu item counts as handled even without a
            // service.
            case R.id.stop: {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            }
        }

        if (!isHandled) {
            if (super.onOptionsItemSelected(item))
                isHandled = true;
        }
        return isHandled;
    }

    /**
     * Handles the row context menu. The item id is the row position; -1 goes straight to the base
     * class. Groups 1 to 4 and 6 come from onCreateItemContextMenu; the others cover play, pause,
     * stop, rewind, download, delete and cancel download for a row. Unknown groups go to the base
     * class, and every handled case returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        AudioItem selectedItem = null;

        int id = menuItem.getItemId();

        if (id == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            case 6:
            {
                selectedItem = (playlist != null) ?
                        playlist.getItem(id) : null;
                if (selectedItem != null)
                {
                    // Setting pendingItem before showDialog(3) matters: preparing the progress
                    // dialog reads it to start the lookup.
                    boolean getInfo = selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
                break;
            }
            case 1:
            {
                // Each ringtone type checks write settings first and then the storage permission,
                // passing the group number as the request code that runWithStoragePermission
                // expects.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, id);
                    }
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, id);
                    }
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, id);
                    }
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;
            }
            case 4:
            {
                if (shareEnabled) {

                    Intent intent = null;
                    if (playlist != null){
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String listening = buildTrackLabel(item);
                            if (listening.length() == 0) listening = getString(R
                                    .string.listening_to, ColorUtils.resolve(this, defaultAppNameRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrack(id);
                Audio453985.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause applies only when the service is on this list and the row is its current
                // track.
                if (audioService != null && playlist != null) {
                    boolean canPlay = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(id));

                    if (canPlay) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null) {
                    boolean canPlay = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(id));

                    if (canPlay) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case 18:
            {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean canPlay = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(id));

                    // On the current row the service seeks to 0; in both cases the cache service's
                    // saved position for the row's uri is reset to 0 and the list is redrawn.
                    if (canPlay) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(id), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case 11:
            {
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);

                    if (selectedItem != null && selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Separate request codes keep each PendingIntent distinct, since the
                        // system reuses an existing PendingIntent whose request code and intent
                        // match.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // plays the track once the download has finished
                        Intent playIntent = new Intent("com.sampleapp.acc.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.sampleapp.acc.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.sampleapp.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio453985_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.sampleapp.acc.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio453985_PlaylistManager
                                .createLoadIntent(this,
                                        "Audio453985_playlist.json");

                        // The manager's load intent goes inside the play intent, so playback
                        // started after the download can load this playlist first.
                        PendingIntent pendingLoad = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.sampleapp.acc.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoad);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {

                                cacheService.startDownload(selectedItem.uri, false, true,
                                        pendingIntent);
                            }
                            else {

                                // Without a bound cache service the download is requested by
                                // intent, carrying the same autoplay intent.
                                Intent serviceIntent = new Intent("com.sampleapp.acc.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra("com.sampleapp.acc.extra.FROM_URI",
                                        selectedItem.uri);
                                serviceIntent.putExtra("com.sampleapp.acc.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.sampleapp.acc.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(serviceIntent);
                            }

                            Audio453985.getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            // A PendingIntent that could not be created ends the handling here
                            // with an error toast.
                            return true;
                        }
                    }
                }

                break;
            }
            case 12:
            {
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);

                    if (selectedItem != null && selectedItem.isCacheable() &&
                            !selectedItem.type.isLiveStream()) {
                        String url = selectedItem.uri;

                        // Same download without autoplay, again sent by intent when the cache
                        // service is not bound.
                        if (cacheService != null) {
                            cacheService.download(url);
                        }
                        else {

                            Intent intent = new Intent("com.sampleapp.acc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.sampleapp.acc.extra.FROM_URI", url);
                            intent.putExtra("com.sampleapp.acc.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;
            }
            case 19:
            {
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);

                    if (selectedItem != null) {
                        if (cacheService != null) {

                            cacheService.deleteItem(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.sampleapp.acc.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.sampleapp.acc.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case 13:
            {
                // Cancelling needs the bound service; without it the selection is ignored.
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(id);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }
            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons and the list, restores
     * saved state and picks the playlist source. When the playlist manager is already busy, the
     * list arrives later through its broadcasts; an expandable list is loaded from the saved file;
     * anything else is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio453985_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's id on the inflated layout, so
            // findViewById(R.id.music_controls) still finds the controls bar after inflation.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultAppNameRes is resolved only once.
        if (defaultAppNameRes == -1)
            defaultAppNameRes = ColorUtils.getDefault(this);

        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as active track info even when the dialog itself was not
            // showing, so the saved list is then read with no age limit.
            if (pendingItem != null)
                trackInfoActive = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title before the services connect, so the screen does not flash the
            // placeholder.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoActive = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        if (!Audio453985_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453985_track_types,
                    R.array.Audio453985_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // a saved playlist may be up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else {
                // Lists that cannot be expanded are built synchronously from the resource arrays,
                // with the stored modes and this activity's class name as owner, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio453985/playlist_880507_739462_453985";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio453985_track_files,
                        R.array.Audio453985_track_titles,
                        R.array.Audio453985_track_descriptions,
                        R.array.Audio453985_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        }
        else {
            // After recreation the expandable flags come from saved state; only a fresh start asks
            // the resources again.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio453985_track_types, R.array.Audio453985_track_files);
            }
            // An expansion that is still running shows the refresh spinner, started at once or
            // held until the menu exists.
            if (Audio453985_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 resolves the colours from the toolbar theme until onToolbarSwatchReady supplies its
        // own.
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each step. The controls
     * are redrawn at the end with whatever state is known before the connections arrive.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The start action only binds with auto-create; play and stop are sent later as
            // separate service intents.
            Intent intent = new Intent("com.sampleapp.acc.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampleapp.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.sampleapp.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampleapp.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampleapp.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampleapp.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.sampleapp.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampleapp.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sampleapp.acc.Audio453985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Until the service connects, this shows the idle state with the no_track title.
        refreshPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback index while the activity is still visible, so the
        // next setupPlaylistView can scroll back.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) under listIndex in this
     * activity's own preferences, together with the playlist's player state name and current
     * index; setupPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops cached views. The
     * order matters only as far as the cache task is cancelled before the cache service reference
     * is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio453985_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is undone as well.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {

            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up afresh after a restart, and a null titleView also forces the next
        // title refresh.
        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * For an expandable list, the manager's stored status decides what comes back: an expanded
     * list is expanded again and a saved list is loaded with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio453985_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Hands the playlist manager a fresh list built with this activity's path, modes and owner
     * class name through its static slot, then starts the expand action with the resource array
     * ids and the file name. SAVE_AFTER_EXPANDING makes the manager write the result, and the
     * spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.sampleapp.acc.Audio453985.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio453985_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio453985/playlist_880507_739462_453985";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The slot is filled before startService because the manager reads it when handling the
        // intent.
        Audio453985_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio453985_track_files);

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio453985_track_titles);

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio453985_track_descriptions);

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio453985_track_types);

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME",
                "Audio453985_playlist.json");

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshing();
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.sampleapp.acc.Audio453985.PlaylistManager.action.SAVE", null, this,
                Audio453985_PlaylistManager.class);

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME",
                "Audio453985_playlist.json");

        // The manager saves whatever list is in its static slot, so the current list is placed
        // there before the service is started.
        Audio453985_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);

    }

    /** Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list. */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {

                Playlist.reset();

                // When the service's list differs from this one but is the same list, the
                // service's current track is carried over. Its own index is kept when the item
                // there matches the service's current item; otherwise the item is searched in the
                // new list, first as an item and then by uri. For example, a service on index 4
                // whose item moved to 2 in the new list leaves the new list at 2.
                if (!audioPlaylist.matches(playlist)) {

                    // A service playing a different list is left untouched, without the new list
                    // being handed to it.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                            index = -1;
                    }
                    // An index that was not found (-1) leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player state so its rows show the service's current
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Play hands the whole list to the service and plays its current index, or 0 without a list.
     * Previous and next go to the service while it plays this list; otherwise only the local
     * selection moves and the rows are redrawn. The indicators cycle shuffle on and off, and
     * repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    // getCurrentIndex may give -1 when no row is selected; that value is sent
                    // unchanged as TRACK_INDEX.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Audio453985.getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            }
            case R.id.pause: {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                else {

                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {

                switch (getRepeatMode()) {

                    case OFF: {

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {

                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Decides through the shared parentChecker whether the parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453985_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Codes 1 to 3 run the matching ringtone action when the first result is a grant; an empty
     * result array counts as refused. Other codes go to the base class, and the pending action is
     * cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                              int[] grantResults) {
        // Codes 1 to 3 match runWithStoragePermission, and pendingTrackIndex holds the row
        // position.
        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write settings screen, a granted permission moves on to the storage
     * permission step with the stored action and row; a refusal drops them. The base class is
     * called for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With the refresh item present, its action view becomes the progress layout and nothing stays
     * pending; without it, refreshPending is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshing() {

        boolean startAnimation = true;

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startAnimation = false;
        }

        refreshPending = (startAnimation);
    }

    /**
     * Clears the pending flag even without a menu item, so a spinner requested earlier is not
     * started after the work has ended.
     */
    private void stopRefreshing() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the current playlist, creating the adapter once and afterwards only swapping its list,
     * then scrolls to the row saved by savePlaybackState. With a service present, a requested
     * auto-play row, or track 0 for playFirstTrack, plays when the service reports isActive or is
     * paused on another list, and the request is cleared either way.
     */
    private void setupPlaylistView() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio453985);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstTrack = false;
            }
            else if (playFirstTrack) {

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }

    @Override
    protected void onDestroy() {

        // A lookup still running is cancelled so its result does not try to show a dialog for a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle and repeat modes live in this named shared file, separate from getPreferences, which
     * holds only this activity's list position and playback index.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.sampleapp.acc" + ".AudioActivity", Context.MODE_PRIVATE);
    }
}
