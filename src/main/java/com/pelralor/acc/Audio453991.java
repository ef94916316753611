/*
 * An Android screen that lists the tracks of one playlist in a RecyclerView, with play, pause,
 * previous, next, shuffle and repeat controls. Playback runs in AudioService, which the screen
 * binds in onStart, feeds its Playlist, and drives mostly through startService intents, while a
 * local broadcast receiver keeps the seek bar, title and buttons in step. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio453991_PlaylistManager, whose broadcasts hand back the finished list. A bound
 * AudioCacheService plus a background CacheSyncTask reconcile per-track cache flags. Context menu
 * actions open a track info dialog, share a track, start caching, or set a track as a system sound
 * after the write-settings and storage permission steps.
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
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for PlaylistAdapter; refreshAdapter passes this for all three roles when
 * it creates the adapter.
 */
public class Audio453991 extends AndromoActivity
	implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for the managed showDialog API. DIALOG_STREAMING is the indeterminate progress
	 * dialog shown while track details are fetched, and showTrackInfo or TrackInfoFallbackRunnable
	 * then swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_STREAMING = 3;

	/**
	 * Request code for the system write-settings screen; its answer comes back through
	 * onActivityResult, not through onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These three codes serve both as the storage permission request code and as the value kept in
	 * pendingRequestCode. onRequestPermissionsResult and requestSaveTypePermission map them back
	 * to the RingtoneManager sound types, so they must stay distinct from each other.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Context menu entries are added with the group saying which action to take and the item id
	 * holding the track position, so onContextItemSelected can recover both from one MenuItem.
	 */
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * The cache and play-from-cache groups from here down are acted on in onContextItemSelected,
	 * which reads the track position from the item id just as for the groups above.
	 */
	private static final int GROUP_MANUAL_CACHE = 11;
	private static final int GROUP_AUTO_CACHE = 12;
	private static final int GROUP_CANCEL_CACHE = 13;
	private static final int GROUP_PLAY_FROM_CACHE = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PLAY_FROM_CACHE_PAUSE = 16;
	private static final int GROUP_PLAY_FROM_CACHE_STOP = 17;
	private static final int GROUP_PLAY_FROM_CACHE_REPEAT = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Holds the track rows; its adapter is created or updated only in refreshAdapter, and many
	 * handlers call notifyDataSetChanged on it after playback or cache state changes.
	 */
	protected RecyclerView playlistView;

	/**
	 * Resource handle for the app name used in the fallback share text; -1 means not yet filled,
	 * and onCreate fills it once from ColorUtils.getDefault.
	 */
	int defaultAppNameRes = -1;
	/**
	 * A system sound request waiting on a permission step: the REQUEST_SET_* code and the track
	 * position. Both are -1 when nothing is pending, and each result, cancel or refusal path sets
	 * them back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Null until onCreate builds it or a PlaylistManager broadcast delivers it. onServiceConnected
	 * may replace it with the service's own instance, after which both share one object, so index
	 * and order changes are seen by both.
	 */
	private Playlist playlist = null;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;

	/**
	 * Tint for the controls and tint for the shuffle and repeat icons; applyThemeColors overwrites
	 * both from the toolbar theme or swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from fetch
	 * callbacks run on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler uiHandler = new Handler();

	protected android.support.v7.widget.LinearLayoutManager layoutManager;

	private int displayRotation = -1;
	private String statusText;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
	 * once, by whichever of onServiceConnected or refreshAdapter first has both service and
	 * playlist, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistWatcher playlistWatcher;
	private TextView titleView;
	/**
	 * serviceBound is set once the connection arrives; serviceStarting is set as soon as
	 * bindService is issued. onStart skips binding while either is true, and onStop unbinds if
	 * either is true, so a bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Switches for the context menu entries and the toolbar share action; each starts true and is
	 * only read by the menu code below.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshSpinner was asked to spin before the refresh menu item existed;
	 * onCreateOptionsMenu then starts the spinner. It is saved in the instance state so a spinner
	 * survives recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh action stays in the options menu; set when the playlist is expandable
	 * and saved across recreation.
	 */
	private boolean needRefresh;
	private View trackInfoView;
	/**
	 * The track info dialog's contents and state. showTrackInfo or TrackInfoFallbackRunnable fill
	 * the strings, onPrepareDialog shows them, and all are kept in the instance state so the
	 * dialog reopens with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. A non-null value restored from the bundle tells
	 * onCreate a fetch was running, and it is cleared once the result is shown or the fetch is
	 * dropped.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL of a live stream whose metadata fetch gave no data; isNewUrl skips fetching it again. It
	 * is volatile because MetadataCallback writes it from the task callback.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready;
	 * onServiceConnected and refreshAdapter clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Connection to AudioService. On connect it refreshes the controls, reconciles the service's
	 * playlist with this screen's, and carries out any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is expected to be the app's own AudioBinder; the service instance is
			// taken from its service reference.
			audioService = (AudioService) ((AudioBinder) binder).service.get();
			serviceBound = true;

			// Brings the seek bar, times, title and buttons up to date before the playlist is
			// reconciled, so a track already playing is shown at once.
			updateServiceState();

			// A track of this playlist that was paused before the screen bound resumes the
			// blinking time display.
			if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused))
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already holds this same playlist, the screen adopts the
					// service's instance so current index, order and player state come from the
					// service, and the adapter is pointed at that instance.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// A service with no playlist, or an empty one, receives this screen's playlist
					// starting at index 0 with auto-resume off.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the launching intent takes priority over a pending play
				// of track 0; both requests are cleared so a later reconnect does not start them
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are drawn from the saved preferences, not from whichever playlist
			// instance won above.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference, so the many
		// audioService != null checks elsewhere still pass after a disconnect.
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it selects the shared "audio_cache.dat" data
	 * file, calls mergeAndDelete with this screen's own "Audio453991_cache.dat" name, and then
	 * starts CacheSyncTask, which needs the bound service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((AudioBinder) binder).service.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio453991" + "_cache.dat");

			// A fresh task is created on each connect, since an AsyncTask can execute only once;
			// onStop cancels and drops it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio453991.this;
			cacheSyncTask.execute();
		}

		// Clears the bound flag but not audioCacheService; onStop is the place that nulls that
		// reference.
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistWatcher = null;
		}
	};

	/**
	 * While a track is paused, each tick flips the current-time label between visible and
	 * invisible; stopBlinking halts the timer and forces the label visible so it never stays
	 * hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service position once a second, re-posting itself
	 * only while the service reports playing, so the loop stops by itself after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();

				// A position of -1 means the service has none; the bar still gets -1 but the label
				// shows "0:00" instead of a formatted negative time.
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

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Maps the three RingtoneManager types to their display names for toasts. Any other value
	 * throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION
	 * or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type)
	{
		int id;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;

			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;

			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;

			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio453991_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 * The ringtone menu entry and setRingtoneFromTrack both use this to refuse ringtones on
	 * devices without a phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Re-syncs the controls with the service. The seek bar is looked up again on every call
	 * because onStop nulls the field. When there is no service, or the service plays another
	 * playlist, everything resets to an idle "no track" state; otherwise max, position, times and
	 * title come from the service's current track.
	 */
	void updateServiceState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// Idle reset also redraws the list so no row keeps a playing mark.
			if ((audioService == null) || !isPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// The service's now-playing text replaces the title only while the title view is
				// not cached yet, or nothing has been shown, or the "no track" text is shown, so
				// an error message or status text already on screen is kept.
				if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int max = audioService.getDuration();

				if (max != -1)
					setTotalTimeText(TimeFormatter.format(max));
				else
					setTotalTimeText("0:00");

				// Restarts the one-second progress loop only while the service is actually
				// playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}

			// A fresh listener is set on each refresh. User drags seek the service only when it
			// plays this playlist; the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						if (isPlaylistPlaying())
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whether or not audio is
	 * playing at the moment; most controls use this to tell "our" playback from another screen's.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Besides stopping the timer it forces the time label visible, since the timer may have
	 * stopped on a hidden phase.
	 */
	void stopBlinking()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows exactly one of play or pause. Pause is shown only when playing is true and the service
	 * holds this playlist, so another screen's playback leaves play visible here. Buttons are
	 * looked up lazily because onCreate may run before the controls exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean newPlaying = playing && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (newPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (newPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is recorded even when the title view is missing, so the text still reaches the
	 * saved instance state and later refreshes.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(statusText);
	}

	/**
	 * Marks index as current on the local playlist, then reads the item through the adapter; a
	 * missing adapter or an index with no item ends here, after the current index has already
	 * moved. With a service reference, the playlist is handed over and a play intent carrying the
	 * index is sent, then the screen binds again if the connection had been lost, or else
	 * refreshes the controls at once.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is taken from the adapter rather than the playlist, so a row must exist on
		// screen for playback to start.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if (item == null)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// The play request goes through startService with the service's own play action, which
			// keeps the service running beyond this screen's binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", index);

			startService(intent);

			// Nulling the cached title view makes updateServiceState treat the title as unset and
			// take the new now-playing text.
			titleView = null;

			// audioService is non-null here but may be stale after onServiceDisconnected; in that
			// case the screen binds again with the same intent.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateServiceState();
			}
		}
	}

	/**
	 * False when the cache service is unbound, or the name is null or empty; otherwise resolves
	 * the name through getItemPath and checks the file exists. CacheSyncTask calls this from its
	 * background thread.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Wires the controls and list, restores saved state, reads the auto-play request, then either
	 * builds the playlist at once or asks the PlaylistManager for it, and applies the default
	 * theme colors until onToolbarSwatchReady supplies real ones.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio453991_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it with the
			// stub's id.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
			    stub.setVisibility(View.GONE);
		}

		// All six control buttons, when present, route to onClick below, which tells them apart by
		// view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The RecyclerView is what we use to display our playlist of items
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// The LinearLayoutManager is used to position individual items onscreen
		playlistView.setHasFixedSize(true);
		// The same layout manager is read by savePlaylistState for the first visible row and by
		// refreshAdapter to scroll back to it.
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean alreadyShowingTrackInfo = false;
		boolean gettingTrackInfo = false;

		// Only filled on the first onCreate of an instance; the field starts at -1.
		if (defaultAppNameRes == -1)
			defaultAppNameRes = ColorUtils.getDefault(this);

		// Restores the track info dialog data, the pending fetch item, the last failed stream URL,
		// the title text and the refresh action state saved by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			alreadyShowingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the extra is absent, which means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Only when the PlaylistManager is idle does the screen decide how to obtain the playlist;
		// while it is busy, its later broadcast supplies the result.
		if (!Audio453991_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio453991_track_types, R.array.Audio453991_track_files);

			if (playlistExpandable == true)
			{
				// An expandable playlist needs the refresh action
				needRefresh = true;

				// Loads the saved playlist JSON, passing a maximum age of 86400000 ms (24 × 60 ×
				// 60 × 1000, one day) normally, but 0 when a track info dialog was showing or
				// being fetched before recreation.
				loadPlaylist(((alreadyShowingTrackInfo == false) && (gettingTrackInfo == false)) ? 86400000L : 0L);
			}
			else
			{
				// Otherwise build the playlist directly and show it
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Audio453991/playlist_880507_739462_453991";
				// The expander is reassigned because fromResources returns the expander to use,
				// which is then given the path, update mode and saved shuffle and repeat modes
				// before build.
				expander	= expander.fromResources(this, R.array.Audio453991_track_files,
												  R.array.Audio453991_track_titles,
												  R.array.Audio453991_track_descriptions,
												  R.array.Audio453991_track_types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				// Show the item list
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here; after recreation the saved
			// value is kept. A running expansion also restarts the spinner so it stays visible
			// across recreation.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio453991_track_types, R.array.Audio453991_track_files);
			}

			if (Audio453991_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Volume buttons will control media volume, not ringtone volume...
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Apply the default theme colors until the toolbar swatch is ready
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Control button handler. Play, pause and stop are sent to the service as intents; previous
	 * and next go to the service only when it plays this playlist, and otherwise just move the
	 * local selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The playlist is handed to the service first so the index sent with the play
				// intent refers to this screen's list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Resumes at the playlist's current index, or 0 when there is no playlist; player
				// type 0 is sent explicitly.
				intent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// With the service idle or on another playlist, previous only changes which row is
			// current, without starting playback.
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = loadShuffleMode();

			// Toggles between the two modes stored in preferences, not the mode held by the
			// playlist instance.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = loadRepeatMode();

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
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

			default:
				break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is written only when a fetch is running, which onCreate reads back as
		// "a fetch was under way".
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored trackInfoScrollY is not written to the bundle.
		if (showingTrackInfo && (trackInfoView != null))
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the list scroll row and playback state each time the screen leaves the foreground, so
	 * refreshAdapter can restore the row.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * On return from the stopped state an expandable playlist is refreshed: an EXPANDED status
	 * triggers a new expansion, a SAVED status reloads the file with a one-day maximum age, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio453991_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from preferences here but the start intent below still carries
		// player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action; the connection callback does the real setup. The cache
		// service is bound separately and kicks off CacheSyncTask when it connects.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			Intent intent = new Intent("com.sampleapp.acc.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered with the local broadcast manager only when its field is
		// null; onStop unregisters and nulls all three, so each start and stop pair registers
		// once.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sampleapp.acc.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sampleapp.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sampleapp.acc.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sampleapp.acc.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sampleapp.acc.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sampleapp.acc.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sampleapp.acc.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Runs before either connection arrives, so the controls usually show the idle state until
		// onServiceConnected refreshes them.
		updateServiceState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers, drops cached views that a
	 * later start looks up again, and stops the refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio453991_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while only serviceStarting is set also releases a bind that never connected.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again lazily after the next start.
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Cancels a running track info fetch and drops the service reference before the activity is
	 * torn down.
	 */
	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen: if the permission is now held, the
		// stored sound request goes on to the storage permission step; otherwise it is abandoned.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both pending values must be set; a result arriving with nothing stored does
				// nothing.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					requestSaveTypePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each REQUEST_SET_* code maps to its sound type; only a grant on the first result starts
		// setRingtoneFromTrack, and an empty result array, as when the request is interrupted,
		// does nothing.
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending values are cleared on every path, including codes passed on to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reads the saved shuffle mode, defaulting to SEQUENTIAL. valueOf either returns a constant or
	 * throws, so the fallback below is reached only when getPrefs returns no preferences; it then
	 * prefers the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode storedShuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			storedShuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		if (storedShuffleMode == null)
		{
			if (playlist != null)
				storedShuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				storedShuffleMode = audioService.getShuffleMode();
			else
				storedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return storedShuffleMode;
	}

	/**
	 * Same scheme as loadShuffleMode for repeat: saved "REPEAT_MODE" first, defaulting to OFF,
	 * with the playlist and service only consulted when there are no preferences.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode storedRepeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			storedRepeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}

		if (storedRepeatMode == null)
		{
			if (playlist != null)
				storedRepeatMode = playlist.repeatMode;
			else if (audioService != null)
				storedRepeatMode = audioService.getRepeatMode();
			else
				storedRepeatMode = Playlist.RepeatMode.OFF;
		}

		return storedRepeatMode;
	}

	/**
	 * Writes the first fully visible row, the player state name and the current track into the
	 * activity's private preferences. A result of -1, meaning no row is fully visible, is stored
	 * as 0, and playback fields are written only when a playlist exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1)
				position = 0;

			// These are per-activity preferences, separate from the named file getPrefs uses for
			// shuffle and repeat.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pelralor.acc.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when turning shuffle on, then to the
	 * service's playlist, updates the indicator, saves the mode and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// When the service holds the same instance as this screen, which onServiceConnected
		// arranges, it already has the new order after the shuffle above; the hasSameOrder check
		// then skips a second shuffle that would undo the match.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = true;

				if (playlist != null)
					shuffle = !servicePlaylist.hasSameOrder(playlist);

				if (shuffle)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu-driven calls pass null, so only button presses show a toast.
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * The service receives the mode through its own setter, while the local playlist gets it as a
	 * field; the mode is then saved and drawn.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * SHUFFLE only re-tints the current drawable with the accent color; SEQUENTIAL and any other
	 * value reset the shuffle drawable and use the plainer icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable but
	 * with the accent tint, so OFF and ALL_TRACKS differ only by color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Share is forced onto the toolbar when enabled and removed otherwise. The refresh item is
	 * kept only when needRefresh is set, and its reference is stored so the spinner can be
	 * attached; a spin requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareButtonEnabled)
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
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = loadShuffleMode();
				// Only SEQUENTIAL maps to the "off" entry; every other mode checks "on".
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(id);

				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode mode = loadRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem modeItem = subMenu.findItem(id);

				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles refresh, current track, stop, mode submenus and share; items left unhandled go to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle all of the possible menu actions.
		boolean handled = false;
		
		switch (item.getItemId())
		{
		// The scroll row is saved first so refreshAdapter can return to it when the expanded list
		// arrives.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// The repeat entries act only when a playlist exists; without one they fall through to the
		// superclass.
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

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// The share text comes from the service when it has a track: "listening to" with its
		// now-playing title, unless that is the "no track" text, plus the item URI for a remote
		// item. Without one it comes from the local current item via buildNowPlayingText. For
		// title "Song" and a remote item with URI u the text is the formatted "listening to Song"
		// followed by a space and u.
		case R.id.share:
			// Build the message to share
			{
				String text = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) &&
						!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isRemote())
					{
						if (text.length() > 0)
							text = text + " ";

						text = text + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// An empty text, for example with no service track and no current index, falls
				// back to "listening to" with the app name.
				if (text.length() == 0)
					text = getString(R.string.listening_to, ColorUtils.resolve(this, defaultAppNameRes));

				// Set up the intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}

		return true;
	}

	/**
	 * Builds "title (actor, composer, genre)", skipping empty parts and their commas, then appends
	 * the URI for remote items. For title "Intro", empty actor, composer "Bach" and genre
	 * "Classical" the inner text is "Intro (Bach, Classical)". Without a title the URI alone is
	 * used, and the result is always passed through the "listening to" format, even when the inner
	 * text is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String title = item.title;
				String actor = item.actor;
				String composer = item.composer;
				String genre = item.genre;

				// The parentheses are added only if at least one of the three parts is non-empty,
				// so "Intro" with no details stays "Intro".
				if (((actor != null) && (actor.length() > 0)) ||
					((composer != null) && (composer.length() > 0)) ||
					((genre != null) && (genre.length() > 0)))
				{
					title = title + " (";

					if ((actor != null) && (actor.length() > 0))
					{
						title = title + actor;

						if ((composer != null) && (composer.length() > 0))
							title = title + ", " + composer;

						if ((genre != null) && (genre.length() > 0))
							title = title + ", " + genre;
					}
					else if ((composer != null) && (composer.length() > 0))
					{
						title = title + composer;

						if ((genre != null) && (genre.length() > 0))
							title = title + ", " + genre;
					}
					else if ((genre != null) && (genre.length() > 0))
					{
						title = title + genre;
					}

					title = title + ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title = title + " ";

					title = title + item.uri;
				}

				text = title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called on each showDialog. For track info it fills each section from the trackInfo fields
	 * and hides a section's heading, line and text when its value is empty. For the progress
	 * dialog it starts the fetch suited to the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					// A missing or empty title shows the "no title" text.
					String title = getString(R.string.track_has_no_title);

					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						title = trackInfoTitle;

					titleView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the dialog has laid out
						// its content; scrolling before layout would have no height to move in.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_STREAMING)
		{
			// pendingItem was set by onContextItemSelected just before showDialog, or restored
			// after recreation.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				// Live streams get live metadata; other items get tag data from an asset file
				// descriptor or from their URL.
				if (item.type.isLiveStream())
				{
					// Try to get current listener stats and other data
					String url = item.uri;

					// A live stream's metadata is fetched only when its URL differs from lastBadUrl.
					// Otherwise the dialog opens with TrackData.empty().
					if (isNewUrl(url))
					{
						pendingItem = item;

						MetadataCallback callback = new MetadataCallback(this, item);
						MetadataTask task = new MetadataTask(callback);
						currentTask = task;
						task.execute(new String[] { url });
					}
					else
					{
						// A stream that failed before opens the dialog at once with empty data,
						// which shows only title and description.
						showTrackInfo(item, TrackData.empty());
					}
				}
				else
				{
					// A new callback and task are created for each request; currentTask lets the
					// dialog's cancel listener stop it.
					pendingItem = item;

					TrackInfoCallback callback = new TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						currentTask = task;

						try
						{
							String url = item.uri;
							// Asset paths are resolved under playlist.folder when it is set. For
							// example, folder "music" and uri "a.mp3" give "music/a.mp3". A screen
							// recreated during the fetch may have no playlist yet.
							String dir = playlist != null ? playlist.folder : null;

							if ((dir != null) && !"".equals(dir))
								url = dir + "/" + url;

							// openFd needs the asset stored uncompressed, and a missing or
							// compressed asset raises an IOException, handled below.
							AssetFileDescriptor afd = getAssets().openFd(url);

							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							currentTask = null;
							pendingItem = null;

							// On failure the fallback is posted so the dialog swap happens after
							// this prepare call returns, and it shows the title and description
							// without tag data.
							if (uiHandler != null)
								uiHandler.post(new TrackInfoFallbackRunnable(this, item));
						}
					}
					else
					{
						TrackInfoUrlTask task = new TrackInfoUrlTask(callback);
						currentTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no item to look up, the progress dialog is removed on the next loop pass.
				if (uiHandler != null)
					uiHandler.post(new DismissInfoRunnable(this));
			}
		}
	}

	/**
	 * Null is never new. With lastBadUrl null, any non-null URL counts as new; after a stream URL
	 * fails, that exact string is skipped.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null) && !url.equals(lastBadUrl);
	}

	/**
	 * Dialogs are built once per id and reused by the activity until removeDialog; onPrepareDialog
	 * refills them on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text views and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).
					create();

				break;

			// Cancelling the progress dialog stops the fetch, forgets the pending item and removes
			// the dialog so the next request builds a fresh one.
			case DIALOG_STREAMING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_STREAMING);
						}
					}
				});
				dialog = progressDialog;

				break;

			default:
				dialog = super.onCreateDialog(id);

				break;
		}

		return dialog;
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
				return false;
		}

		return true;
	}

	/**
	 * The same listener handles both buttons, telling them apart by the which argument; a back
	 * press goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * First step of setting a sound when system settings cannot be written: stores the request,
	 * asks for confirmation and, on OK, opens the system screen for this package; onActivityResult
	 * continues from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.pelralor.acc"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

						break;

					// Declining, like cancelling, forgets the stored request.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;

						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second step of setting a ringtone, notification sound or alarm sound: make sure
	 * WRITE_EXTERNAL_STORAGE is held. requestCode is one of the REQUEST_SET_* values and doubles
	 * as the permission request code, so onRequestPermissionsResult can tell which sound to set.
	 * Those three values must stay distinct.
	 */
	private void requestSaveTypePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Only a missing storage permission leads to the rationale dialog or the system request; a
		// held permission sets the sound at once in the branch below.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, a confirmation dialog comes first,
			// and its OK button requests the permission using the stored pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio453991.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Without a rationale the request goes straight out, and
				// onRequestPermissionsResult finishes it.
				ActivityCompat.requestPermissions(Audio453991.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Any other code does nothing here, but pending values are still cleared.
			switch (requestCode)
			{
			case REQUEST_SET_RINGTONE:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM_SOUND:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks that external storage is mounted, the playlist exists and the index is valid, and
	 * refuses live streams and ringtones on devices without telephony; otherwise
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

				if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
						// The service reports back through RINGTONE_SET or ERROR broadcasts, which
						// SetRingtoneReceiver is registered for.
						Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sampleapp.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands the manager a new playlist carrying this screen's path, modes and owner class, and
	 * passes the track resource array ids in the intent for the service to expand.
	 * SAVE_AFTER_EXPANDING asks it to save the result, and the spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.sampleapp.acc.Audio453991.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio453991_PlaylistManager.class);
		// Unlike onCreate's direct build, fromResources is not called here; the resource array ids
		// go in the intent instead.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio453991/playlist_880507_739462_453991";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio453991_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453991_track_files);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453991_track_titles);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453991_track_descriptions);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453991_track_types);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME", "Audio453991_playlist.json");
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved playlist JSON no older than maxAge milliseconds;
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.sampleapp.acc.Audio453991.PlaylistManager.action.LOAD", null, this, Audio453991_PlaylistManager.class);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME", "Audio453991_playlist.json");
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist is handed to the manager through its
	 * static setter before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.sampleapp.acc.Audio453991.PlaylistManager.action.SAVE", null, this, Audio453991_PlaylistManager.class);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME", "Audio453991_playlist.json");
		Audio453991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Replaces the refresh icon with a progress layout when the menu item exists; otherwise it
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
		{
			// Start the spinner once the menu item exists
			refreshSpinning = true;
		}
	}

	/**
	 * Clearing the action view brings back the normal refresh icon, and any waiting spin request
	 * is dropped.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

		refreshSpinning = false;
	}

	/**
	 * Moves the service onto a newly loaded playlist while keeping its place. If the service's
	 * list does not match the current list, that list must at least be the same playlist as the
	 * new one or nothing changes; the service's current item is then found in the new list by item
	 * or by URI, and the service's player state is copied over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.reset();

				// When the service's list still matches the current list, the search below is
				// skipped and the new list keeps its own current index.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is trusted only if the item there is the one the service
					// is playing.
					int currentIndex = servicePlaylist.getCurrentIndex();

					// Find the service's current item in the new playlist
					if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null)
						{
							// Example: the service plays item X at index 3, and the new list has X
							// at index 5, so index 5 becomes current; if X is not found by item or
							// URI the index stays -1 and the new list's own current index is kept.
							currentIndex = newPlaylist.indexOf(serviceItem);

							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Carries the service's playing, paused or stopped state over so the list rows
				// show it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Receives fetch results from the callbacks, clears the fetch state at once, then on the UI
	 * thread resets the dialog fields, fills them from the item and the data, removes the progress
	 * dialog and shows the track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackData trackData)
	{
		currentTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(DIALOG_STREAMING);
					trackInfoTitle = "";
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = "";
					trackInfoDescription = "";

					// Null data and the object returned by TrackData.empty(), compared by
					// reference, both give only the item's title and description.
					if ((trackData == null) || (trackData == TrackData.empty()))
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");

						// The song title from the stream goes below the item title after a blank
						// line, for example "Radio One", an empty line, then "Current Song".
						if (trackData.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackData.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status reads as online, zero as offline; listener counts,
						// peak, maximum and bitrate follow on separate lines.
						int resId = (trackData.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String status = getString(resId);

						trackInfoShoutcast = status + lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners) });
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackData.peakListeners) });
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackData.maxListeners) });
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackData.bitrate) });
					}

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * One toast is reused, so a fast series of mode changes replaces its text instead of queuing
	 * one toast per change.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// Created lazily with empty text, then given the real message below.
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * A color of -1 means "take the accent from the toolbar theme's primary text color"; if the
	 * theme attribute does not resolve, the accent keeps its previous value. The icon color is
	 * derived from the theme's secondary text color and the accent, or equals the accent when
	 * there is no theme.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeFor(this, theme));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		// iconColor starts equal to accentColor, so the shuffle and repeat indicators match the
		// other controls when the theme cannot be resolved.
		iconColor = accentColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (theme != 0)
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeFor(this, theme), accentColor);

		// The play and pause buttons just need their colors set
		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// Text is set to the accent color
		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null)
			title.setTextColor(accentColor);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setTextColor(accentColor);

		// Now set the colors of the remaining controls
		ImageView previous = (ImageView) findViewById(R.id.prev);

		if (previous != null)
			previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setTextColor(accentColor);
	}

	/**
	 * A toolbar color of -1 leaves the controls' background alone; the swatch color, possibly also
	 * -1, goes to applyThemeColors, where -1 selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Negative positions, such as -1 from a row no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a valid row; each entry uses the row position as its item id.
	 * Track info is offered only when the item exists, and the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item;

		if ((playlist != null) && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the entry's group, with the track position taken from the item id; an id of -1
	 * goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// The fetch itself starts in onPrepareDialog, which reads pendingItem when the
			// progress dialog is shown.
			case GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_STREAMING);
					}
				}
				break;

			// Each sound type first needs permission to write system settings, and then storage
			// permission through requestSaveTypePermission.
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						requestSaveTypePermission(REQUEST_SET_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
				}
				break;

			case GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestSaveTypePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
				}
				break;

			case GROUP_ALARM_SOUND:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestSaveTypePermission(REQUEST_SET_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
				}
				break;

			// The text comes from buildNowPlayingText, with the app name fallback when it is
			// empty.
			case GROUP_SHARE:
				if (shareMenuEnabled)
				{
					Intent intent = null;

					// Build the message to share
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);

							if (text.length() == 0)
								text = getString(R.string.listening_to, ColorUtils.resolve(this, defaultAppNameRes));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			// Downloads a cacheable, non-live item and plays it when done. A play intent for
			// AudioService, carrying the track index, playlist id, manager prefix, title and a
			// nested intent to reload the playlist, is wrapped in a PendingIntent and passed to
			// the cache service directly or inside a DOWNLOAD intent.
			case GROUP_MANUAL_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// A new request code per download keeps this PendingIntent distinct;
						// PendingIntents with the same request code and an equal intent would be
						// shared, and a later download could replay the wrong track.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;

						Intent playIntent = new Intent("com.sampleapp.acc.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);

						if (playlist != null)
							playIntent.putExtra("com.sampleapp.acc.extra.PLAYLIST_ID", playlist.id);

						playIntent.putExtra("com.sampleapp.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio453991_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.sampleapp.acc.extra.TITLE", title);

						// The load intent lets playback rebuild the playlist from its saved JSON
						// when the download finishes after this screen is gone.
						Intent loadIntent = Audio453991_PlaylistManager.createLoadIntent(this, "Audio453991_playlist.json");
						playIntent.putExtra("com.sampleapp.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null)
						{
							// A bound cache service is called directly; otherwise the download
							// request is sent as an intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.sampleapp.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.sampleapp.acc.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.sampleapp.acc.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.sampleapp.acc.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Queues a download of a cacheable, non-live item without auto-play, by direct call
			// when bound or by a DOWNLOAD intent otherwise.
			case GROUP_AUTO_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.sampleapp.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.sampleapp.acc.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.sampleapp.acc.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Cancelling works only through a bound cache service; without one nothing happens.
			case GROUP_CANCEL_CACHE:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			// Deletes the cached copy by direct call when bound, or through a DELETE intent to the
			// cache service otherwise.
			case GROUP_DELETE_FROM_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.sampleapp.acc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.sampleapp.acc.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Both play groups start the row through playTrackAt, which uses the cached copy or
			// the stream as the service decides.
			case GROUP_PLAY_FROM_CACHE:
			case GROUP_PLAY:
				playTrackAt(position);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the current track of this playlist inside
			// the service.
			case GROUP_PLAY_FROM_CACHE_PAUSE:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case GROUP_PLAY_FROM_CACHE_STOP:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// For the service's current track, playback seeks to 0 and the cache's stored position
			// is reset; for any other track only the stored position is reset, which needs the
			// cache service. The list is redrawn only when one of these happened.
			case GROUP_PLAY_FROM_CACHE_REPEAT:
				if ((audioService != null) && (playlist != null))
				{
					boolean handled = false;
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);

					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setPosition(playlist.getUri(position), 0);

						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getUri(position), 0);
						handled = true;
					}

					if (handled)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Receives AudioService broadcasts and mirrors them on the controls; broadcasts are ignored
	 * unless the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistPlaying())
				return;

			if ("com.sampleapp.acc.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.sampleapp.acc.extra.STATE");
				intent.getIntExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);

				// Preparing shows the title and the pause button with time at zero; Playing
				// refreshes everything, which restarts the progress loop; Stopped zeroes the bar
				// and clears the title; Paused starts blinking the time. The list is redrawn after
				// any state.
				switch (AudioService.State.valueOf(stateStr))
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					break;

				case Playing:
					updateServiceState();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// The seek bar may have been nulled by onStop, so it is looked up again before
				// being reset.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// The title is blanked on stop unless it already shows "no track", so the idle
					// text is kept.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null)
						blinkTimer.start();

					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.sampleapp.acc.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped when the seek bar is not cached.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.sampleapp.acc.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.sampleapp.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newStatusText = intent.getStringExtra("com.sampleapp.acc.extra.NOW_PLAYING_TEXT");

				// An empty text shows "no track"; a non-empty text arriving while the service is
				// stopped and a title is shown blanks the title instead.
				if ((newStatusText == null) || (newStatusText.length() == 0))
				{
					newStatusText = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) &&
						(audioService.getState() == AudioService.State.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
					{
						newStatusText = "";
					}
				}

				setTrackTitle(newStatusText);
			}
			else if ("com.sampleapp.acc.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.sampleapp.acc.broadcast.ERROR".equals(action))
			{
				// Error messages take the title slot; a later now-playing broadcast replaces them.
				String message = intent.getStringExtra("com.sampleapp.acc.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if ("com.sampleapp.acc.SetRingtoneService.RINGTONE_SET".equals(action))
				return;

            "com.sampleapp.acc.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles PlaylistManager results: a loaded or expanded list becomes the screen's playlist
	 * with the saved modes applied, NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if ("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: the service follows the new list only
				// if it had none or held the screen's previous playlist.
				boolean syncPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio453991_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// The saved repeat and shuffle modes override whatever the loaded file holds.
					playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's position is carried over before the adapter redraws, so the
					// playing row stays marked.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// The loaded list is saved back right away.
					savePlaylist();

					// A service playing another screen's playlist is left alone.
					if (syncPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateServiceState();

					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}

				return;
			}

            // No usable saved copy, for example too old for the max age, so the list is built
            // afresh.
            if ("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same steps as PLAYLIST_LOADED but without saving, since expandPlaylist already asked
            // the manager to save after expanding, and it ends the refresh spinner.
            if ("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio453991_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (syncPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshSpinner();

				return;
			}

            if ("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                return;

            if ("com.sampleapp.acc.Audio453991.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.sampleapp.acc.PlaylistManager.extra.STATUS");

				if (statusStr != null)
				{
					// valueOf expects the extra to name a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the screen, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status)
					{
					case ERROR_LOADING:
                        break;

					case ERROR_SAVING:
                        break;

					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Creates the adapter once, with this activity as all three listeners, and later only swaps
	 * its playlist. It then scrolls to the row saved by savePlaylistState and carries out a
	 * pending auto-play once both playlist and service exist.
	 */
	private void refreshAdapter()
	{
		if (playlistView == null)
			return;
		
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio453991));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null)
		{
			// "listIndex" defaults to 0, the top, when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// The requested track starts only when the service is stopped, or paused on
				// another playlist, so a paused track of this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(autoPlayTrack);

				// The explicit request is dropped even when playback was not started, so it never
				// fires twice.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
			}
			else
			{
				// With no auto-play request there is nothing more to do.
				return;
			}
			
			autoPlayPending = false;
		}
	}

	/**
	 * Posted to the UI handler to remove the progress dialog; it holds the activity as a plain
	 * field.
	 */
	public static class DismissInfoRunnable implements Runnable
	{
		Audio453991 activity;

		DismissInfoRunnable(Audio453991 activity)
		{
			this.activity = activity;
		}

		public final void run()
		{
			activity.removeDialog(DIALOG_STREAMING);
		}
	}

	/**
	 * Shows the track info dialog with only the item's title and description, used when the asset
	 * could not be opened.
	 */
	public static class TrackInfoFallbackRunnable implements Runnable
	{
		AudioItem item;
		Audio453991 activity;

		TrackInfoFallbackRunnable(Audio453991 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * The dialog fields are set before showDialog so onPrepareDialog reads them, and the
		 * progress dialog is removed afterwards.
		 */
		public final void run()
		{
			activity.trackInfoTitle = item.title;
			activity.trackInfoAlbum = "";
			activity.trackInfoArtist = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
			activity.removeDialog(DIALOG_STREAMING);
		}
	}

	public static class MetadataCallback implements TrackInfoUrlTask.ResultHandler
	{
		AudioItem item;
		Audio453991 activity;

		MetadataCallback(Audio453991 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Passes the fetched data on, so stream statistics appear in the dialog. A stream that gave
		 * none is kept in lastBadUrl, so it is not asked again.
		 */
		public final void onTrackInfoResult(TrackData trackData)
		{
			if (trackData == null)
				activity.lastBadUrl = item.uri;
			// showTrackInfo treats null like empty data, so a failed fetch still opens the dialog
			// with the title and description.
			activity.showTrackInfo(item, trackData);
		}
	}

	/**
	 * Tag results from assets or URLs are not passed on; the dialog gets null data and shows only
	 * the item's title and description.
	 */
	public static class TrackInfoCallback implements TrackInfoUrlTask.ResultHandler
	{
		AudioItem item;
		Audio453991 activity;

		TrackInfoCallback(Audio453991 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		public final void onTrackInfoResult(TrackData trackData)
		{
			activity.showTrackInfo(item, null);
		}
	}

	/**
	 * Background check of every playlist item that the cache service tracks. A cached flag is
	 * cleared when offline or when the file is missing, and a DOWNLOADED item without the flag is
	 * flagged when online with its file present, or else reset to NONE. With a service bound it
	 * also queues downloads, stops stale playing marks and records the current track's state. It
	 * returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; the background loop reads the activity's
		 * playlist and services through it.
		 */
		Audio453991 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Stays FALSE when there is no playlist or no cache service, so onPostExecute does
			// nothing.
			Boolean result = Boolean.FALSE;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Read once per run; every item is judged against the same online and
				// auto-download answers.
				boolean online = ConnectivityChecker.isConnected();
				boolean autocache = ConnectivityChecker.isDownloadAllowed();

				// Without a service only the cached flags are reconciled; playback marks are left
				// as they are.
				if (activity.audioService == null)
				{
					boolean changed = false;
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;

							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// Being offline clears the cached flag even when the file exists,
								// so a flag is kept only while online and the file is present.
								if (cacheItem.cached)
								{
									if (!online || !activity.cachedFileExists(cacheItem.path))
									{
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									// Both outcomes count as a change because the item's state is
									// rewritten either way.
									if (online && activity.cachedFileExists(cacheItem.path))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
									}

									changed = true;
								}
							}
						}
					}

					// The Boolean is autoboxed as the AsyncTask result.
					result = changed;
				}
				else
				{
					boolean changed = false;
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and current below is also guarded by comingFromThisPlaylist, so no row is
					// treated as playing.
					boolean comingFromThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = comingFromThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							// Tells whether this row is the service's current item.
							boolean current = item.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.cached)
								{
									if (!online || !activity.cachedFileExists(cacheItem.path))
									{
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									if (online && activity.cachedFileExists(cacheItem.path))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
									}

									changed = true;
								}

								CacheItem.Status cacheState = cacheItem.state;

								// QUEUED items are downloaded only when auto-download is allowed
								// and the item is cacheable and not a live stream.
								if (autocache && (cacheState == CacheItem.Status.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING))
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is set to STOPPED.
									if (!comingFromThisPlaylist || !current)
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The current row's mark is rewritten from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and untouched when
							// stopped.
							if (comingFromThisPlaylist && current)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.Status cacheState = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING: CacheItem.Status.PLAYING;

									activity.audioCacheService.setItemStatus(url, cacheState);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}

					result = changed;
				}
			}

			return result;
		}

		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread and redraws the list only when the run was not cancelled and
		 * something changed.
		 */
		protected final void onPostExecute(Object arg)
		{
			Boolean result = (Boolean) arg;

			if (!isCancelled() && result &&
				(activity.playlistView != null))
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
