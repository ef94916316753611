/*
 * Runs the playlist screen for one bundled audio collection, keeping its track list, seek bar,
 * time labels and play controls in step with a bound AudioService and a bound AudioCacheService.
 * The playlist either comes from Audio453989_PlaylistManager through intents and the PLAYLIST_*
 * local broadcasts, or is built at once from the array resources when none of its tracks needs
 * expanding. Playback commands go to the service as started-service intents, and its
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts update the
 * controls only while the service plays this screen's playlist. Shuffle and repeat modes live in
 * one shared preferences file and are pushed into both the local and the service playlists.
 * Long-pressing a track offers track info (fetched off the main thread behind a progress dialog),
 * sharing, and setting it as a ringtone, notification or alarm sound after a write-settings then
 * storage permission round trip.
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
 * The activity serves as the click listener for the control buttons and as PlaylistAdapter's
 * item-click and context-menu listener; refreshTrackList hands "this" to the adapter for all three
 * roles. Bindings and receivers are made in onStart and undone in onStop, so service callbacks
 * only reach the screen while it is started.
 */
public class Audio453989 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFlag = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Usually shows current track title, but can also be
     * something like "No track", or an error message.
     */
    private String statusText;

    /**
     * Current playlist
     */
    private Playlist playlist;

    /**
     * Created on the first showToast call and reused after that, so a quick run of shuffle or
     * repeat taps replaces the text of one toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Flag indicating whether the status bar is visible.
     * Used when blinking while paused.
     */
    private boolean statusVisible = false;

    /**
     * True if should show separate menu item for changing ringtone
     */
    private boolean showRingtoneAction = true;

    /**
     * True if should show separate menu item for changing notification sound
     */
    private boolean showNotificationAction = true;

    /**
     * True if should show separate menu item for changing alarm sound
     */
    private boolean showAlarmAction = true;

    /**
     * True if should show context menu item for sharing track
     */
    private boolean showShareAction = true;

    /**
     * True if should show share menu action.
     */
    private boolean showShareMenuItem = true;

    /**
     * True if playlist can be expanded from the app bundle
     */
    private boolean playlistExpandable;

    /**
     * Request code used when opening the system screen
     * for granting the write settings permission
     */
    private static final int REQUEST_CODE_CAN_WRITE = 50;

    /**
     * Colors for shuffle and repeat buttons
     */
    private int highlightColor = 0xdfffffff;
    /**
     * Both colours start equal; applyThemeColors replaces them from the toolbar theme or swatch,
     * and the shuffle and repeat icons use dimColor for their off state and highlightColor for
     * their on state.
     */
    private int dimColor       = 0xdfffffff;

    /**
     * Color from default toolbar swatch
     */
    private int toolbarSwatchColor;

    /**
     * True if dialog instance state must be saved.
     */
    boolean showingTrackInfo;

    /**
     * True if first track should be played after loading playlist
     */
    private boolean autoPlayFirstTrack;

    /**
     * Index of track to start playing when playlist is ready
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation when the activity was created
     */
    private int displayRotation = -1;

    /**
     * URL of the last stream whose track info could not be fetched
     */
    volatile String lastBadUrl;

    /**
     * Item being requested by getting track info
     */
    AudioItem pendingItem;

    /**
     * Handler used to show track info results on the main thread
     */
    private final Handler mainHandler = new Handler();

    // Dialog ID constants
    protected static final int DIALOG_SHOW_TRACK_INFO     = 2;
    /**
     * Both ids go through the legacy showDialog/removeDialog mechanism: onCreateDialog builds each
     * dialog once, and onPrepareDialog runs on every show. For DIALOG_PROGRESS that prepare step
     * is what starts the track info request.
     */
    protected static final int DIALOG_PROGRESS            = 3;

    // Context menu group IDs, also used as permission request codes
    private static final int REQUEST_CODE_RINGTONE               = 1;
    /**
     * These values are also the context menu group IDs 1 to 3 used in onCreateItemContextMenu and
     * onContextItemSelected. Changing one means changing the menu groups too.
     */
    private static final int REQUEST_CODE_NOTIFICATION_SOUND     = 2;
    private static final int REQUEST_CODE_ALARM_SOUND            = 3;

	/**
	 * The views below are looked up lazily by the setter helpers, and onStop sets trackTitleView
	 * and seekBar back to null so that they are looked up again after a restart.
	 */
	protected LinearLayoutManager listLayoutManager;
	protected RecyclerView trackList;
	private TextView totalTimeView;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

    /**
     * Started from cacheConnection.onServiceConnected once cacheService is set, and cancelled in
     * onStop; it reads this activity's playlist and services from its background thread.
     */
    private CacheStatusTask cacheStatusTask;

    private CacheServiceApi cacheMonitor;

	/**
	 * Hold the sound type and track position across the permission round trip through the system
	 * settings screen or the runtime permission dialog; -1 in either means nothing is pending, and
	 * each deny, cancel or completion path sets both back to -1.
	 */
	private int pendingRequestCode  = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Filled once by ColorUtils.getDefault in onCreate and passed to ColorUtils.resolve when the
     * share text has nothing else to name.
     */
    int defaultAppNameRes = -1;

    /**
     * serviceBound follows the connection. bindRequested means a bind has been requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set only from the binder in audioConnection and cleared only in onDestroy; onStop unbinds
     * without clearing it, so the null checks elsewhere do not show whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Runs the first UI sync after binding and settles which Playlist object the activity and the
     * service share.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be an AudioBinder; its service field is dereferenced with get(), and
            // when that yields null every block below that needs the service is skipped.
            audioService = (AudioService)((AudioBinder)binder).service.get();
            serviceBound = true;
            // Runs before the playlist hand-over below, so with a service already playing this
            // playlist the controls, title and seek bar reflect it at once.
            refreshPlaybackUi();

            // A Paused broadcast sent while the activity was not bound never arrived, so the
            // paused blink is restarted here from the service's current state.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.State.Paused)
            {
                if (statusBlinker != null)
                    statusBlinker.start();
            }

            // When the service already has tracks and plays the same playlist, the activity adopts
            // the service's object so selection and shuffle order stay shared; when the service
            // has none, it is given this activity's playlist instead. A service playing another
            // playlist keeps it.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopt the service's copy if it is playing this playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted object too, or the rows would keep
                        // showing the activity's older copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent wins over autoPlayFirstTrack; for
                // example AutoPlayTrack 3 plays the fourth row. Both flags are cleared so a later
                // reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Icons follow the saved preferences, not the service's own modes, since the
            // preferences are what the mode buttons write.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is dropped; audioService keeps its last reference, so later calls that
            // check it for null still reach the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The same binder pattern as the audio connection. The cache service is pointed at its
            // data file and asked to merge the older per-screen file before the status task starts
            // reading cache entries.
            cacheService = (AudioCacheService)((AudioBinder)binder).service.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio453989_cache.dat");

            // The task reads activity.cacheService in doInBackground, so it is created only after
            // that field is set above.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio453989.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The reference in cacheService stays; onStop is what clears it.
            cacheMonitor = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed-time label and then flips statusVisible, so starting
     * with statusVisible false the first tick hides the label and the next one shows it.
     * stopStatusBlink leaves the label visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it stops rescheduling itself as soon as
     * isPlaying is false, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none to report; the seek bar receives -1
                // as its progress and the label falls back to "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // postDelayed on the seek bar ties the next tick to that view's message queue.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The running track info task; cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared once a result is posted.
     */
    private TrackInfoTask pendingTask;

    private boolean retainingConfiguration; // True if retaining configuration

    /**
     * Set when a refresh starts before the options menu has created the refresh item; it is saved
     * across recreation so the spinner can still be shown.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; true only for playlists
     * that can be expanded from the bundle.
     */
    private boolean needRefreshAction;

    // Track info dialog variables...
    private View trackInfoView;
    /**
     * These values feed the track info dialog in onPrepareDialog and are saved in
     * onSaveInstanceState, so the dialog can be rebuilt after rotation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the screens this activity can treat as its parent, read from the resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio453989_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared static checker under the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Builds the controls, restores saved state, then either starts an asynchronous playlist load
	 * or builds the playlist synchronously; binding to the services waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio453989_activity_title);

        // The controls live in a ViewStub that is inflated here; setInflatedId(View.NO_ID) keeps
        // whatever id the inflated layout declares instead of replacing it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is optional in the layout, so a missing view just gets no listener.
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

		// trackList is used without a null check here and in several handlers, so the layout must
		// contain the recycler view.
		trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // -1 marks the app name's resource as unset.
        if (defaultAppNameRes == -1)
            defaultAppNameRes = ColorUtils.getDefault(this);

        // True if track info was showing or being fetched before recreation
        boolean trackInfoActive;
		// The keys read here must match the ones written in onSaveInstanceState, including the
		// "LastBad7Html" key used for lastBadUrl.
		if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a track info request was under way; the progress
            // dialog that the system restores will start it again through onPrepareDialog.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoActive = true;

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown straight away, before the service connects and
            // refreshPlaybackUi replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoActive = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // Index of track to start playing when playlist is ready
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // The extra is read but its value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // Expand playlist embedded in app if necessary
        if (!Audio453989_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453989_track_types, R.array.Audio453989_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info is being restored
                long maxAge;
                // 86400000 ms is 24 hours, so a saved playlist file up to a day old is accepted;
                // while track info is showing or being fetched a maximum age of 0 is sent instead.
                if (!showingTrackInfo && !trackInfoActive)
                    maxAge = 86400000L;
                else
                    maxAge = 0;

                // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
                // by PlaylistManagerReceiver, which sets the playlist or falls back to expanding
                // it.
                refreshPlaylist(maxAge);
            }
            else
            {
                // No file resources, so playlist is fully specified
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The path and the four resource arrays are the same ones expandPlaylist sends to
                // the manager, so both ways of building give the same tracks.
                builder.path = "Audio453989/playlist_880507_739462_453989";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio453989_track_files,
                    R.array.Audio453989_track_titles,
                    R.array.Audio453989_track_descriptions,
                    R.array.Audio453989_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Saved shuffle and repeat modes are applied at build time, so the first list
                // shown already uses the user's modes.
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // With the playlist ready, the list is filled now; no refresh item is needed
                // because needRefreshAction stays false on this path.
                refreshTrackList();
            }
        }
        else
        {
            // If recreating, values are saved in state
            if (savedInstanceState == null)
            {
                // On a first launch while another instance is loading, the flags are worked out
                // here; on recreation they come from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio453989_track_types, R.array.Audio453989_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Since changing orientation restarts activity and recreates
            // the menu, the progress indicator must be restored if
            // necessary.
            if (Audio453989_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys then adjust music volume on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);

        // Rotation is read from the default display once, at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
        // later applies them again with the swatch's text colour.
        applyThemeColors(-1);
	}

    /*
     * Starts playing track in playlist
     */
    private void playTrack(int index)
    {
        // Set current item in playlist...
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter, not the playlist, so before refreshTrackList has
        // created an adapter nothing is played, even though the playlist selection above has
        // already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            // The playlist is handed over on every play request, so tapping a row takes the
            // service over from any other playlist it was playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // The track goes as the TRACK_INDEX extra on the service's own play action; the
            // service is started as well as bound, so it can keep running after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", index);

            startService(intent);

            // Nulled so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // Reached when a service reference remains but the binding is gone, as after onStop or
            // a disconnect; binding again makes onServiceConnected run refreshPlaybackUi, so this
            // method returns early instead of calling it.
            if (!serviceBound)
            {
                bindRequested = true;

                // onServiceConnected sets audioService, serviceBound, and calls refreshPlaybackUi();
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /*
     * Callback used to listen for state changes broadcast by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies service state to the controls; each broadcast is ignored unless the service is
         * playing this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If playlist is not playing, events do not apply to ui
            if (!isPlayingThisPlaylist())
                return;

            if ("com.sampleapp.acc.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.sampleapp.acc.extra.STATE");

                // The STATE extra must be the name of an AudioService.State constant; Enum.valueOf
                // throws on any other name, and on null.
                switch (AudioService.State.valueOf(state))
                {
                    // Preparing shows the pause button, takes the title from the service and
                    // resets the position, since the new track has not started.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:

                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        // If stopped, show play button
                        updatePlayPauseButtons(false);

                        stopStatusBlink();

                        // A "no track" title is left as it is, while any other text is blanked;
                        // for example "Song A" becomes "" once playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:

                        // Playing refreshes the whole playback UI, which also sets the duration
                        // and restarts the once-a-second progress updater.
                        refreshPlaybackUi();

                        // If playing, do not show Play button
                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        break;

                    case Paused:

                        // If paused, show play but not pause button
                        updatePlayPauseButtons(false);

                        // Paused starts the blink; the Preparing, Stopped and Playing cases stop
                        // it through stopStatusBlink.
                        if (statusBlinker != null)
                            statusBlinker.start();

                        break;

                    default:

                        break;
                }

                // Redrawn after each state change so the row indicators follow the playing state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.sampleapp.acc.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Seek updates are dropped while the seek bar has not been looked up.
                    int position = intent.getIntExtra("com.sampleapp.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.sampleapp.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.sampleapp.acc.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" string. Non-empty text is blanked
                // when the service is stopped and the title is not already "no track", matching
                // the Stopped case above.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Do not show the text of a stopped track
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                    nowPlayingText = getString(R.string.no_track);

                setTrackTitle(nowPlayingText);
            }

            else if ("com.sampleapp.acc.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title until a later broadcast sets it again.
                String errorMessage = intent.getStringExtra("com.sampleapp.acc.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*
     * Callback used to listen for results broadcast by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Neither a successful result nor an error needs handling here
        }
    }

    /*
     * Callback used to listen for state changes broadcast by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist manager results to this screen; the manager's current playlist is read
         * through a static getter, not from the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // PLAYLIST_LOADED adopts the loaded playlist and saves it back with the current modes;
            // PLAYLIST_NOT_LOADED falls back to expandPlaylist, which rebuilds the list from the
            // bundled resources.
            if ("com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service gets the new playlist unless it is absent
                // or already playing a different playlist
                boolean serviceIsPlaying = true;
                // && binds tighter than ||, so the flag is false when there is no service or when
                // the service holds a playlist that is not this one, and true when it holds none
                // or this one.
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceIsPlaying = false;

                // Local playlist must respect existing shuffle and repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio453989_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Update repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the list is refreshed, so the current index copied from the
                    // service is in place when the rows are drawn.
                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Saving also makes this playlist the manager's current one, so later loads
                    // and saves use it with the modes just applied.
                    savePlaylist();

                    // Only a service that was idle or already on this playlist gets the new
                    // object; one busy with another playlist is left alone.
                    if (serviceIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // The paused blink is restarted because the playlist swap may follow a pause
                    // whose broadcast was filtered out earlier.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.State.Paused)
                    {
                        if (statusBlinker != null)
                            statusBlinker.start();
                    }
                }
            }
            else if ("com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED but without calling savePlaylist, since
                // expandPlaylist already sent SAVE_AFTER_EXPANDING; the refresh spinner is hidden
                // even when the manager has no playlist to hand over.
                boolean serviceIsPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist))
                    serviceIsPlaying = false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio453989_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Update repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (serviceIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING hides the spinner, and save or load errors leave the screen as
                // it is.
                PlaylistStatus status = null;
                String statusName = intent.getStringExtra(
                    "com.sampleapp.acc.PlaylistManager.extra.STATUS");
                if (statusName != null)
                    status = PlaylistStatus.valueOf(statusName);

                if (status != null)
                {
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Hands the given playlist to the service, keeping the service's
     * current track selected if the service plays the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Both callers in this file assign playlist = newPlaylist before calling, so here the
        // field and the argument refer to the same object.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.reset();

                // When the service's list does not match this one but is the same playlist, the
                // service's current track is found in the new list; a different playlist returns
                // before the hand-over, so the service keeps it.
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is reused when it still points at the service's
                    // current item; otherwise the item is searched by reference and then by URI.
                    // For example, index 2 holding a different item than the one playing leads to
                    // a search, and a URI found at row 5 gives 5.
                    int matchIndex = serviceList.getCurrentIndex();
                    if (matchIndex == -1 || !AudioItem.areSame(serviceList.getItem(matchIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // By reference first, then by URL
                            matchIndex = newPlaylist.indexOf(item);
                            if (matchIndex == -1)
                                matchIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            matchIndex = -1;
                    }

                    // isValidIndex rejects -1 and indexes past the end, so an item not found
                    // leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(matchIndex))
                        newPlaylist.setCurrentIndex(matchIndex);
                }

                // Copying the player state lets saveListPosition store what the service was really
                // doing.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 on every hand-over, as in the other places that set the
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /*
     * Refreshes track list
     */
    private void refreshTrackList()
    {
        // Callable before the views exist, in which case nothing happens.
        if (trackList == null)
            return;

        // The adapter is created once with this activity as its three listeners; later calls only
        // swap the playlist in, keeping the adapter and its scroll state.
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio453989));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes from the activity's own preferences, where saveListPosition
        // writes "listIndex"; 0 is used on first run.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(listIndex);
        }

        // Autoplay only starts when the service is stopped, or paused on another playlist, so it
        // never interrupts music already playing; the request is dropped either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending autoplay nothing more is done, and autoPlayFirstTrack is
                // already false.
                if (!autoPlayFirstTrack)
                    return;

                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(0);
            }
            autoPlayFirstTrack = false;
        }
    }

    /*
     * Shows refresh progress, or remembers to show it once the
     * refresh menu item exists.
     */
    private void showRefreshAction()
    {
        // Without a refresh menu item yet, progressPending remembers to show progress once
        // onCreateOptionsMenu creates it. That flag is also saved across recreation.
        if (refreshMenuItem != null)
        {
            // The menu item's action view becomes the progress layout, which replaces the refresh
            // icon with a spinner until hideRefreshAction clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /*
     * Hides refresh progress (if any).
     */
    private void hideRefreshAction()
    {
        // progressPending is cleared even without a menu item, so a menu created later shows no
        // spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending = false;
    }

    /*
     * Refreshes playback-related UI.
     */
    void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop drops the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Only when the service plays this playlist are the controls enabled; otherwise the else
        // branch puts them into a "no track" state.
        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // Set max values
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when there is no view yet, no text, or
                // the "no track" placeholder, so an error message already showing is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String positionText;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                // The variable is reused for the total time; -1 from getDuration shows "0:00".
                positionText = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1)
                    positionText = TimeFormatter.format(duration);
                setTotalTimeText(positionText);

                // Starts the once-a-second progress updater, which stops by itself when playback
                // stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is set again on each refresh; a drag seeks the service only while it
            // plays this playlist, but the label follows the drag whenever a service reference
            // exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Called last so the buttons match the state after all the updates above.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Disabled with zero progress so the user cannot drag through another playlist's
            // track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();

            // Clear playing indicators
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is kept even when the view is missing, so onSaveInstanceState can save it and
        // onCreate restore it.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /*
     * Sets text showing the elapsed time of the current track.
     */
    private void setCurrentTimeText(String text)
    {
        // The view is looked up on first use and kept for later calls.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /*
     * Sets text showing the duration of the current track.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /*
     * Shows either the play or the pause button according to
     * playing state...
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A service playing another playlist counts as not playing here, so this screen shows its
        // play button.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /*
     * Stops blinking and leaves the elapsed time visible.
     */
    void stopStatusBlink()
    {
        // Acts only once the elapsed-time view has been looked up; before that the blinker is left
        // as it is.
        if (statusBlinker != null && currentTimeView != null)
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Needs the service, a local playlist and a positive isSamePlaylist check; any missing
        // piece gives false.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; on earlier versions writing system settings
        // needs no user grant at run time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated
        // as a device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // Empty or null names are rejected before the cache service maps the name to a path and
        // the file is checked on storage.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getItemPath(fileName)).exists();
    }

    private boolean isNotLastBadUrl(String url)
    {
        // A null URL counts as the bad one, so no request is made for it.
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each menu item's id is the track position and its group picks the action;
        // onContextItemSelected reads both back. Invalid positions get no menu items.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info; it is only offered when the position has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is hidden on devices without telephony, and setTrackAsSound also
            // refuses that case.
            if (showRingtoneAction && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationAction)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmAction)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareAction)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /*
     * Sets track as ringtone, notification sound or alarm sound
     */
    private void setTrackAsSound(int position, int ringtoneType)
    {
        // Setting a sound needs mounted external storage; the error names the requested sound type
        // through getSoundTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);

            if (item != null)
            {
                // Live streams have no fixed file to use as a sound, so they are refused with a
                // message.
                if (item.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Without telephony only the ringtone type is refused; notification and alarm
                // sounds are still set.
                if (!hasTelephony())
                {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The item, the playlist's folder and the ringtone type go to SetRingtoneService,
                // which does the copying and setting away from the UI.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.sampleapp.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /*
     * Returns localized sound type name for use in localized messages...
     */
    private String getSoundTypeName(int ringtoneType)
    {
        // Maps the three RingtoneManager types to display strings and throws
        // IllegalArgumentException for any other value; the callers here pass only those three.
        int stringKey = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringKey = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringKey = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringKey = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringKey);
    }

    /*
     * Called when track in playlist is clicked...
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Builds "listening to" text from title, details and shareable URL of an item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "Title (artist, album, year)" with only non-empty parts, appends the URI after a
        // space for remote items, and uses the bare URI when there is no title. For example title
        // "Song", artist "A" and year "1999" on a remote item with URI "U" give "Song (A, 1999)
        // U".
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String details = "";
                if (item.artist != null && item.artist.length() > 0)
                    details = item.artist;
                if (item.album != null && item.album.length() > 0)
                    details = details.length() > 0 ? details + ", " + item.album : item.album;
                if (item.year != null && item.year.length() > 0)
                    details = details.length() > 0 ? details + ", " + item.year : item.year;
                if (details.length() > 0)
                    title = title + " (" + details + ")";

                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        // The result is always wrapped in the listening_to string, including when text stays empty
        // because the item is null or has neither title nor URI.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands over the playlist and starts the service at the playlist's current index, or
        // at 0 with no playlist; nothing happens before the service has connected.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

                intent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop only send the service's own action; the UI changes when the resulting
            // state broadcast arrives.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, previous goes to the service; otherwise only
            // the local selection moves and the rows are redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Same split for next; AdvanceMode.MANUAL is passed for a user's step.
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
            // playlist's field.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step showing a toast.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /*
     * Handles track context menu selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track position, so -1 marks an item not made by this screen and
        // it goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();

        // Groups 1 to 3 need the write-settings grant first; with it, the storage permission is
        // checked next, and without it the user is sent to the system screen and onActivityResult
        // resumes the flow.
        if (groupId == 1)
        {
            if (showRingtoneAction)
            {
                boolean writeSettingsGranted = canWriteSettings();
                if (writeSettingsGranted)
                    requestStoragePermissionThenSet(REQUEST_CODE_RINGTONE, position);
                else
                    requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                return true;
            }
        }
        else if (groupId == 2)
        {
            if (showNotificationAction)
            {
                boolean writeSettingsGranted = canWriteSettings();
                if (writeSettingsGranted)
                    requestStoragePermissionThenSet(REQUEST_CODE_NOTIFICATION_SOUND, position);
                else
                    requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                return true;
            }
        }
        else if (groupId == 3)
        {
            if (showAlarmAction)
            {
                boolean writeSettingsGranted = canWriteSettings();
                if (writeSettingsGranted)
                    requestStoragePermissionThenSet(REQUEST_CODE_ALARM_SOUND, position);
                else
                    requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                return true;
            }
        }
        else if (groupId == 4)
        {
            if (showShareAction)
            {
                // The share intent is sent only when an item was found; errors show a toast and
                // fall through to the final return.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        String body = buildNowPlayingText(item);
                        if (body.length() == 0)
                            body = getString(R.string.listening_to, ColorUtils.resolve(this, defaultAppNameRes));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
        }
        else if (groupId == 6)
        {
            // Storing the item and showing the progress dialog is what starts the request, since
            // onPrepareDialog for DIALOG_PROGRESS reads pendingItem.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    pendingItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
        }
        else if (groupId == 11)
        {
            // Group 11 queues a download and plays the track when it finishes; cache-ineligible
            // items and live streams are skipped.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable() && !item.type.isLiveStream())
                {
                    // A fresh request code keeps this PendingIntent distinct from earlier ones,
                    // since PendingIntent matching ignores extras.
                    int requestCode = IdGenerator.next();

                    Playlist itemPlaylist = playlist;
                    String title = item.title;

                    // Starts playback once the download is done
                    Intent selectIntent = new Intent("com.sampleapp.acc.audio.action.PLAY", null, this, AudioService.class);
                    selectIntent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", position);
                    selectIntent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);

                    if (itemPlaylist != null)
                        selectIntent.putExtra("com.sampleapp.acc.extra.PLAYLIST_ID", itemPlaylist.id);
                    selectIntent.putExtra("com.sampleapp.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio453989_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                        selectIntent.putExtra("com.sampleapp.acc.extra.TITLE", title);

                    // A PendingIntent for the manager's load of the saved playlist file also
                    // travels in the play intent, under its own fresh request code.
                    Intent loadIntent = Audio453989_PlaylistManager.createLoadIntent(this, "Audio453989_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    selectIntent.putExtra("com.sampleapp.acc.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, selectIntent, 0);
                    if (autoplayIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true starts it.
                    if (cacheService != null)
                        cacheService.startDownload(item.uri, false, true, autoplayIntent);
                    else
                    {
                        Intent downloadIntent = new Intent("com.sampleapp.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.sampleapp.acc.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.sampleapp.acc.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.sampleapp.acc.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
        }
        else if (groupId == 12)
        {
            // Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable() && !item.type.isLiveStream())
                {
                    if (cacheService != null)
                        cacheService.download(item.uri);
                    else
                    {
                        Intent downloadIntent = new Intent("com.sampleapp.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.sampleapp.acc.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.sampleapp.acc.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
            }
        }
        else if (groupId == 13)
        {
            // Cancelling needs the bound cache service; with none the group still counts as
            // handled by the final return.
            if (playlist != null && cacheService != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    cacheService.cancelDownload(item.uri);
                    return true;
                }
            }
        }
        else if (groupId == 14 || groupId == 15)
        {
            // Groups 14 and 15 both just play the track at the position.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        else if (groupId == 16)
        {
            if (audioService != null && playlist != null)
            {
                // Pause and stop apply only when the service plays this playlist and the position
                // is its current track.
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrent(position);
                if (isCurrentTrack)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
            }
        }
        else if (groupId == 17)
        {
            if (audioService != null && playlist != null)
            {
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrent(position);
                if (isCurrentTrack)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
            }
        }
        else if (groupId == 18)
        {
            if (audioService != null && playlist != null)
            {
                // Group 18 restarts a track from zero: the current track is seeked to 0 in the
                // service, and any other track's saved cache position is set to 0.
                boolean replay = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    if (playlist.isCurrent(position))
                    {
                        replay = true;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.getUri(position), 0);
                    }
                    else if (cacheService != null)
                    {
                        replay = true;
                        cacheService.setPosition(playlist.getUri(position), 0);
                    }
                }
                else
                {
                    if (cacheService != null)
                    {
                        replay = true;
                        cacheService.setPosition(playlist.getUri(position), 0);
                    }
                }
                if (replay)
                {
                    // The true returned here only changes the result when the adapter exists;
                    // otherwise the final return gives true too.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
        }
        else if (groupId == 19)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    // Group 19 deletes the cached file, through the bound service or a DELETE
                    // intent.
                    if (cacheService != null)
                    {
                        cacheService.deleteItem(item.uri);
                        return true;
                    }

                    Intent deleteIntent = new Intent("com.sampleapp.acc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.sampleapp.acc.extra.FROM_URI", item.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
        }
        else
            return super.onContextItemSelected(menuItem);

        // Any of the listed groups counts as handled, even when its action was skipped; only
        // unknown groups reach the superclass.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each dialog once; the system keeps and restores it until removeDialog is called.
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:

                // TrackInfoView must be created here or else it will
                // be null if orientation is changed while it is visible.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so the dialog is not saved or shown
                // again after rotation.
                return new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; } }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { showingTrackInfo = false; } }).
                    create();

            case DIALOG_PROGRESS:
                // An indeterminate spinner; cancelling it stops the running task and drops the
                // pending item, so a late result shows nothing.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Runs on every show, including the restore after rotation, and fills the views from the
        // trackInfo fields.
        if (dialogId == DIALOG_SHOW_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // A missing or empty title shows the track_has_no_title string instead.
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }

                // Optional fields are only shown when they have text

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream and description each hide their heading, divider
                // line and text together when empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after the dialog has laid
                        // out its text, so the scroll has content to move through.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_PROGRESS)
        {
            // The progress dialog's prepare step picks the fetcher by item type; it runs again
            // after recreation, so a request interrupted by rotation starts over.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams use a metadata request, unless the same URL failed last time, in
                // which case the dialog shows at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    // Skip the request if this stream failed last time
                    if (isNotLastBadUrl(item.uri))
                    {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new TrackInfoUrlTask.ResultHandler()
                        {
                            @Override
                            public void onTrackInfoResult(TrackData metadata)
                            {
                                // A null result or the empty sentinel, compared by reference,
                                // marks the URL as bad so the next request for it goes straight to
                                // the dialog.
                                if (metadata == null || metadata == TrackData.empty())
                                    lastBadUrl = item.uri;
                                showShoutcastTrackInfo(item, metadata);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }

                    showShoutcastTrackInfo(item, TrackData.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and URL tasks; the fields are cleared on the calling thread,
                // and the dialog work is posted to mainHandler so it runs on the main thread.
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackDetails details)
                    {
                        pendingTask = null;
                        pendingItem = null;
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                                // The task's title is used when non-empty, else the item's; the
                                // stream section is blanked and the description always comes from
                                // the item.
                                trackInfoTitle = details != null && details.title != null && details.title.length() > 0 ? details.title : item.title;
                                trackInfoAlbum = details != null ? details.album : null;
                                trackInfoArtist = details != null ? details.artist : null;
                                trackInfoYear = details != null ? details.year : null;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        });
                    }
                };

                // Assets are opened as file descriptors from the bundle, using the playlist's
                // folder as a path prefix.
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty or null folder, or no playlist yet in a screen recreated
                        // during the request, means the URL is the asset path itself.
                        // Otherwise folder "music" and url "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // AssetManager.openFd throws IOException when the asset is missing or
                        // cannot be opened as a descriptor, which goes to the fallback below.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException exception)
                    {
                        // The fallback clears the request and shows the dialog from the item's own
                        // title and description.
                        exception.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null)
                        {
                            // Show what the item itself tells about the track
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                    setShoutcastTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // All other items go to the URL-based task.
                TrackInfoUrlTask task = new TrackInfoUrlTask(listener);
                pendingTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // No pending item, as when the request was cancelled before recreation: only the
            // spinner is removed.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /*
     * Fills track info fields from an item and optional stream metadata.
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackData metadata)
    {
        String shoutcastText;
        // TrackData.empty() is compared by reference and counts as no metadata, the same
        // as null.
        if (metadata != null && metadata != TrackData.empty())
        {
            String separator = System.getProperty("line.separator");
            // With song text in the metadata the title becomes the item title, a blank line and
            // the song, as "Station", two line separators, then "Song"; otherwise it is just the
            // item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The stream status shows online for any non-zero status. Listener counts, peak,
            // maximum and bitrate then follow, one per line.
            shoutcastText = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator +
                getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator +
                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so the dialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showShoutcastTrackInfo(final AudioItem item, final TrackData metadata)
    {
        // Cleared on the calling thread before the post, matching the file path in
        // onTrackInfo.
        pendingTask = null;
        pendingItem = null;
        // The dialog work runs on the main thread however the callback was delivered.
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A grant counts only when the first result is granted; an empty array, which Android
        // delivers when the request is interrupted, counts as a denial.
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, so a later grant cannot act on it
        // again.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not used; the grant is checked again directly.
        if (requestCode == REQUEST_CODE_CAN_WRITE)
        {
            if (canWriteSettings())
            {
                // With the grant, the flow moves on to the storage permission for the remembered
                // sound type and track.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestStoragePermissionThenSet(int requestCode, int position)
    {
        // Stored first so the rationale dialog's positive button and onRequestPermissionsResult
        // can find the request again.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String writeExtStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, writeExtStoragePermission) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises a rationale, the user sees an explanation first and the request
            // is sent only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExtStoragePermission))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so the result is routed back through the
                                // same switch.
                                ActivityCompat.requestPermissions(Audio453989.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
        else
        {
            // With storage already granted, the sound is set at once and the pending values are
            // cleared.
            switch (requestCode)
            {
                case REQUEST_CODE_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Asks the user to grant the write settings permission in system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // The request is remembered, so onActivityResult can resume it after the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this package; its return comes back
                        // under REQUEST_CODE_CAN_WRITE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_CAN_WRITE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message,
        final DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons, and its which argument tells OK from cancel;
        // dismissing with back goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, onClickListener).
            setNegativeButton(android.R.string.cancel, onClickListener).
            setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        // Inflated on each menu creation, as after rotation, and then trimmed by the flags below.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. progressPending shows a refresh
        // that started before the menu existed.
        if (needRefreshAction)
        {
            // Keeping the item lets showRefreshAction put the spinner on it; a refresh that
            // started before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The goto item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so the refreshed list scrolls back to
            // the same rows.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat entries act only with a playlist; null messages mean no toast.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // A track the service holds is shared with the "listening to" text and, for remote
                // items, its URI; otherwise the selected track's text is used, and an empty result
                // names the app instead.
                String body = "";

                // Must be playing to share current track...
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        body = getString(R.string.listening_to, trackName);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (body.length() > 0)
                            body = body + " ";
                        body += currentItem.uri;
                    }
                }
                else
                {
                    // Or share selected track if any...
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        body = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to share, the text names the app instead.
                if (body.length() == 0)
                    body = getString(R.string.listening_to, ColorUtils.resolve(this, defaultAppNameRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the superclass also receives the item
            // after the mode is changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop counts as handled even without a service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The shuffle and repeat submenus are checked from the saved preferences each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // Starts from the OFF entry and moves to single or all when the saved mode says
                // so.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Loads the saved playlist if it is not older than maxAge.
     */
    private void refreshPlaylist(long maxAge)
    {
        // Asks the manager to load the saved playlist file, giving the maximum age; the answer
        // comes back as a PLAYLIST_* broadcast.
        Intent intent = new Intent("com.sampleapp.acc.Audio453989.PlaylistManager.action.LOAD", null,
            this, Audio453989_PlaylistManager.class);

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME", "Audio453989_playlist.json");
        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /*
     * Recreates playlist from the embedded resources
     */
    private void expandPlaylist()
    {
        // Sent with the application context, and the file name plus SAVE_AFTER_EXPANDING ask the
        // manager to save the expanded playlist.
        Intent intent = new Intent("com.sampleapp.acc.Audio453989.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio453989_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio453989/playlist_880507_739462_453989";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager's current playlist is set to a fresh build with the saved modes before the
        // expand intent is sent.
        Audio453989_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453989_track_files);
        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453989_track_titles);
        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453989_track_descriptions);
        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453989_track_types);

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME", "Audio453989_playlist.json");
        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.sampleapp.acc.Audio453989.PlaylistManager.action.SAVE", null,
            this, Audio453989_PlaylistManager.class);

        intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME", "Audio453989_playlist.json");

        // The manager saves its static current playlist, so this one is set first.
        Audio453989_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /*
     * Saves list scroll position and playlist state.
     */
    private void saveListPosition()
    {
        if (listLayoutManager != null)
        {
            // The first fully visible row is stored; -1, as for an empty list or no fully visible
            // row, becomes 0.
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // playerState must not be null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes away.
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Applies the given text color (or the toolbar theme's color if -1)
     * to the music controls.
     */
    private void applyThemeColors(int color)
    {
        // -1 takes the primary text colour from the toolbar theme; when the theme attribute does
        // not resolve, highlightColor keeps its previous value.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeFor(this, themeResId));
                highlightColor = color;
            }
        }
        else
            highlightColor = color;

        // dimColor starts as the highlight and becomes the theme's secondary text colour when the
        // theme resolves.
        dimColor = highlightColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeFor(this, themeResId), highlightColor);

        // Play, pause, previous, next and the two time labels get the highlight colour; shuffle
        // and repeat start dim until their update methods run.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(highlightColor);

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(highlightColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(highlightColor);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service and the local playlist are both updated so the mode holds whichever one
        // plays next.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set in case service binding is delayed...
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Stored under "REPEAT_MODE" in the shared app preferences, where loadRepeatMode reads it.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            // The end result: OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one
            // icon highlighted, and ALL_TRACKS the plain icon highlighted, since the filter
            // applied last decides the tint.
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // The stored name defaults to OFF; valueOf throws when the stored string is not a
        // RepeatMode constant.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Set in case service binding is delayed...
        if (playlist != null)
        {
            // The local list is shuffled at once when shuffle is turned on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list is shuffled separately unless it already has this list's order, as
        // when both are the same object just shuffled above.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Do not shuffle the service's list again if it is this playlist
                boolean isSameList = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!isSameList)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private SharedPreferences getAppPreferences()
    {
        // The file name is fixed, so these modes are shared by every screen that reads it.
        return getSharedPreferences("com.example.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (mode)
            {
                // SEQUENTIAL sets the shuffle icon and dims it; SHUFFLE keeps the current drawable
                // and only recolours it.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        // The default is SEQUENTIAL; valueOf throws for a stored string that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested also covers a bind that has been requested but not yet connected. onStop
        // resets both flags so the next onStart binds again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.sampleapp.acc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding triggers the cache status task on connection.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered with the in-process LocalBroadcastManager and removed in
        // onStop, so no broadcast reaches a stopped screen.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sampleapp.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.sampleapp.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampleapp.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampleapp.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampleapp.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sampleapp.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampleapp.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sampleapp.acc.Audio453989.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshed right away, before the service connects, so a stopped screen that starts again
        // does not keep stale controls.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On coming back to an expandable playlist, the manager's stored status decides: EXPANDED
        // expands again, SAVED reloads a file up to a day old.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio453989_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                refreshPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving the list position on each pause keeps the scroll restore in refreshTrackList
        // current.
        saveListPosition();
        retainingConfiguration = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set true when the activity is retained over a configuration change, and false again in
        // the next onPause.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved so the restored progress dialog can ask for the same track.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog when it is showing; otherwise no offset
        // is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio453989_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelled so the background loop stops between rows and no result redraws a stopped
        // screen.
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A bind still waiting for its connection is undone as well.
        if (serviceBound || bindRequested)
        {
            // A bind still waiting for its connection is undone too; the audioService reference
            // itself stays until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service reference is dropped with the binding, so cache actions fall back to
        // intents until the next start.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so lookups happen again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed and progressPending cleared.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // The track info task is cancelled so it cannot post to this destroyed screen.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch colour; the controls background then keeps its current colour, and
        // applyThemeColors still runs with the text colour, itself -1 when the theme should
        // decide.
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /*
     * Brings the cache state of each track in line with the files on
     * storage and the service's playback state.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads this activity's playlist and
         * services.
         */
        Audio453989 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing is done without a playlist or a cache service; the result is then false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageAvailable = DownloadConditions.isStorageAvailable();
                boolean downloadAllowed = DownloadConditions.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // With the service playing this list its current item is compared against each
                    // row; otherwise AudioItem.empty() stands as the current item for the
                    // comparisons.
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every row so onStop's cancel ends the loop
                    // quickly.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A row marked cached whose file is gone, or whose storage is
                                // unavailable, loses the cached flag.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    changed = true;
                                }

                                // The status comes from the same cacheItem fetched above.
                                CacheItem.Status status = cacheItem.state;
                                // Queued items start downloading when conditions allow, unless not
                                // cacheable or a live stream.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                    (!playingThisList || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and untouched in any
                            // other state.
                            if (playingThisList && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    service = activity.cacheService;
                                    newStatus = activity.audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.cacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only cached flags and downloaded states are checked
                    // against storage.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
                                        continue;
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result reports whether any cache entry changed, so the adapter is redrawn only
            // then.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // No redraw after cancellation or when nothing changed, or before the track list
            // exists.
            if (!isCancelled() && changed && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
