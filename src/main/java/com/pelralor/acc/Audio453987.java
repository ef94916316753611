/*
 * Shows one fixed playlist of audio tracks and lets the user play them, download them for offline
 * use, share them, view track details and set a track as ringtone, notification or alarm sound.
 * onCreate either builds the playlist directly from string-array resources or asks
 * Audio453987_PlaylistManager, a separate service, to load or expand it; the result comes back as
 * a local broadcast to PlaylistManagerReceiver. onStart binds AudioService, which does the
 * playback, and AudioCacheService, which tracks downloads, and registers the local broadcast
 * receivers; onStop saves the playlist, cancels the cache sync, unbinds and unregisters. The
 * activity and the playback service each hold a Playlist, and attachPlaylists and
 * onServiceConnected keep the two in step. Most UI state, such as the track info dialog contents
 * and the last bad stream URI, goes through the saved-instance Bundle, while shuffle mode, repeat
 * mode and list scroll position go through SharedPreferences.
 */
package com.pelralor.acc;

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
import android.support.v4.view.MenuItemCompat;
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
 * Also acts as the click listener for the transport buttons and as both listener interfaces of
 * PlaylistAdapter, which is why refreshList passes this three times to the adapter constructor.
 */
public class Audio453987 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * Seed for the five menu and share flags below. Nothing in this class reassigns them, so each
	 * context-menu entry and the share action is offered whenever its own runtime check passes.
	 */
	private static boolean defaultEnabled = true;


	/**
	 * True when the track resources can be expanded by the playlist manager. It is restored from
	 * the saved state and decides whether onStop saves the playlist and whether onRestart reloads
	 * or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service exist. onCreate clears it,
	 * and refreshList and onServiceConnected consume it only when autoPlayTrack is not set.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Both are created in onCreate; layoutManager is also used by savePlaybackState and
	 * refreshList to save and restore the first visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Copy of the text last passed to setTrackTitle, kept even when the title view is not found.
	 * updatePlaybackUi compares it with the no_track string to decide whether the title must be
	 * refreshed, and it is saved with the instance state.
	 */
	private String statusText;

	/**
	 * Context menu group ids - the item ids are the item positions
	 */
	private static final int IDM_AS_TRACK_INFO = 6;
	/**
	 * Context-menu group ids 1 to 4 and 6 share one switch in onContextItemSelected with the
	 * literal action groups 11 to 19, so a new group id must not reuse any of those values. They
	 * are a separate namespace from the permission request codes, even where a value such as 1 is
	 * the same.
	 */
	private static final int IDM_AS_RINGTONE = 1;
	private static final int IDM_AS_NOTIFICATION_SOUND = 2;
	private static final int IDM_AS_ALARM_SOUND = 3;
	private static final int IDM_SHARE = 4;

	/**
	 * Ids for the managed showDialog / onCreateDialog / onPrepareDialog API.
	 * DIALOG_GETTING_TRACK_INFO shows a spinner while metadata is fetched, and showTrackInfo then
	 * swaps it for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It differs
	 * from the 1 to 3 range used for runtime permission requests.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;


	/**
	 * Non-null only while the options menu exists and keeps its refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the menu existed.
	 * onCreateOptionsMenu replays it, and it is saved with the instance state so a rotation during
	 * expansion still shows progress.
	 */
	private boolean progressWanted;
	/**
	 * Whether the refresh item stays in the options menu. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Tracks whether we show the track info dialog or not
	 */
	boolean showingTrackInfo;

	/**
	 * Contents of the track info dialog. showTrackInfo fills them and onPrepareDialog copies them
	 * into the view. They are saved and restored so a dialog that is open when the screen is
	 * recreated reappears with the same text and description scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * showTrackInfo sets these three to "", so their rows are hidden, and they only hold text when
	 * restored from a saved Bundle.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	/**
	 * Multi-line server status text (online state, listeners, bitrate) built by showTrackInfo; an
	 * empty string hides its section.
	 */
	String trackInfoShoutcast;

	/**
	 * Last stream URI for which no track info could be fetched
	 */
	volatile String lastBadUrl;

	/**
	 * Inflated in onCreateDialog and null until the track info dialog is first created.
	 * onPrepareDialog fills its children and onSaveInstanceState reads the description scroll
	 * position from it.
	 */
	private View trackInfoView;

	/**
	 * All receivers in this class are registered through this local manager, so they only see
	 * broadcasts sent within this app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The player service interface
	 */
	private AudioService audioService;
	/**
	 * The list this activity shows. onServiceConnected may replace it with the service's own
	 * instance so both share one object, and PlaylistManagerReceiver replaces it with the
	 * manager's loaded or expanded playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate fills it once. The share actions use it as the fallback
	 * subject of the "listening to" text.
	 */
	int defaultAppNameRes = -1;
	/**
	 * Placeholder colours that applyThemeColors overwrites. accentColor keeps this value when
	 * there is no explicit accent and no toolbar theme.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested is
	 * true from the bindService call until onStop and stops onStart from binding twice while a
	 * connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag gates one context-menu entry both when the menu is built and again when the entry
	 * is chosen.
	 */
	private boolean ringtoneMenuEnabled = defaultEnabled;
	private boolean notificationMenuEnabled = defaultEnabled;
	private boolean alarmMenuEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
	private boolean shareActionEnabled = defaultEnabled;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered; onStart creates
	 * and registers it, and onStop unregisters and clears it.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * seekBar is looked up again in every updatePlaybackUi and cleared in onStop. progressUpdater
	 * stops rescheduling itself once it finds the field null.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Toggled on each blinkTimer tick to hide and show the current-time text while paused.
	 */
	private boolean timeBlinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True from the cache connection until disconnect or onStop. cacheService is the bound cache
	 * service, and cacheSyncTask is restarted on each connection and cancelled in onStop.
	 */
	private boolean cacheBound;
	private CacheServiceApi cacheConnectionHandle;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created with the activity, so it posts to the main thread. Task callbacks use it to touch
	 * dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * displayRotation is recorded in onCreate. autoPlayTrack is the "AutoPlayTrack" intent extra,
	 * where -1 means none; it is consumed by refreshList or onServiceConnected, whichever first
	 * has both a playlist and the service.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for one item, always formatted through the listening_to string
	 * resource. A null item yields that resource formatted with "".
	 */
	private String getListeningTo(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			// Append the title
			if (item.title != null && item.title.length() > 0)
			{
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean haveAlbum = (album != null && album.length() > 0);
				final boolean haveArtist = (artist != null && artist.length() > 0);
				final boolean haveYear = (year != null && year.length() > 0);

				String titleAlbumArtistYear = item.title;
				// Joins whichever of album, artist and year are non-empty, in that order, with ",
				// " inside one pair of brackets. Example: title "Song", no album, artist "Band",
				// year "1999" gives "Song (Band, 1999)"; with none of the three the title stands
				// alone.
				if (haveAlbum || haveArtist || haveYear)
				{
					titleAlbumArtistYear += " (";
					if (haveAlbum)
					{
						titleAlbumArtistYear += album;
						if (haveArtist)
						{
							titleAlbumArtistYear += ", " + artist;
							if (haveYear)
								titleAlbumArtistYear += ", " + year;
						}
						else if (haveYear)
							titleAlbumArtistYear += ", " + year;
					}
					else if (haveArtist)
					{
						titleAlbumArtistYear += artist;
						if (haveYear)
							titleAlbumArtistYear += ", " + year;
					}
					else if (haveYear)
					{
						titleAlbumArtistYear += year;
					}

					titleAlbumArtistYear += ")";
				}

				// For a remote item the URI is appended after a space, so the shared text carries
				// a link to the file.
				text += titleAlbumArtistYear;

				// If it's a podcast, append the podcast file url
				if (item.isRemote())
					text += " " + item.uri;
			}
			else
			{
				// If no title, use the url
				if (item.uri != null && item.uri.length() > 0)
					text += item.uri;
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Request held across the asynchronous permission steps; -1 in both means none pending. Both
	 * request methods set these fields, and every outcome (grant, denial, cancel, result) resets
	 * them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * If the storage permission hasn't been granted, request it from the user,
	 * otherwise set the sound straight away.
	 */
	private void requestStoragePermission(
		final int requestCode,
		final int trackIndex)
	{
		// Save the request, in case we have to manually request the permission from the user
		pendingRequestCode = requestCode;
		// The track index is kept in a field because onRequestPermissionsResult only receives the
		// request code. It reads pendingTrackIndex to know which track to set. -1 in either field
		// means no request is pending.
		pendingTrackIndex = trackIndex;

		// Setting a sound goes through SetRingtoneService with external storage, so
		// WRITE_EXTERNAL_STORAGE is checked first.
		int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale is shown when the platform says it should be, typically after an
			// earlier denial. OK then asks with the saved pendingRequestCode; Cancel or dismissal
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission
									ActivityCompat.requestPermissions(Audio453987.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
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
			{
				// The answer arrives in onRequestPermissionsResult, which uses pendingTrackIndex
				// to pick the track.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// It's already been granted
			switch (requestCode)
			{
				// Maps each request code to a RingtoneManager sound type; any other code does
				// nothing here but still clears the pending request below.
				case RINGTONE_PERMISSION_REQUEST_ID:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST_ID:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST_ID:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param considerValidMillis maximum age of the saved playlist, in milliseconds.
	 *                            0 forces the playlist to be reloaded.
	 */
	private void loadPlaylist(long considerValidMillis)
	{
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver, and the not-loaded case falls back to expandPlaylist. Example:
		// onCreate passes 86,400,000 ms, one day, unless a track info dialog must be rebuilt, in
		// which case it passes 0.
		Intent intent = new Intent("com.sampleapp.acc.Audio453987.PlaylistManager.action.LOAD", null, this, Audio453987_PlaylistManager.class);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME", "Audio453987_playlist.json");
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", considerValidMillis);
		startService(intent);
	}

	/**
	 * Displays a dialog with the given track's information
	 */
	void showTrackInfo(final AudioItem item, final TrackData data)
	{
		// Called from the fetch task callbacks and the asset error path. The task state is cleared
		// at once, so a later cancel or state save does not restart the finished fetch, while the
		// dialog work is posted to the main thread.
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The spinner is removed before the result dialog is shown, so only one of the
					// two appears.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String message;
					// TrackData.empty() is compared by identity, so only that shared instance or
					// null counts as no data. Then the message is empty and onPrepareDialog hides
					// the status section.
					if (data == null || data == TrackData.empty())
					{
						trackInfoTitle = item.title;
						message = "";
					}
					else
					{
						final String LS = System.getProperty("line.separator");

						// Example: item title "Radio One" and stream song "Band - Song" give
						// "Radio One", a blank line, then "Band - Song"; an empty song title
						// leaves just "Radio One".
						String streamTitle = data.getSongTitle();
						if (streamTitle.length() > 0)
							trackInfoTitle = item.title + LS + LS + streamTitle;
						else
							trackInfoTitle = item.title;

						// A non-zero status counts as online. Five localized lines follow: status,
						// current and unique listeners, peak, max and bitrate.
						message = getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ LS
							+ getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
							+ LS
							+ getString(R.string.metadata_peak_listeners, data.peakListeners)
							+ LS
							+ getString(R.string.metadata_max_listeners, data.maxListeners)
							+ LS
							+ getString(R.string.metadata_bitrate, data.bitrate);
					}

					// Every field is assigned before showDialog, because onPrepareDialog reads
					// them while showing the dialog.
					trackInfoShoutcast = message;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always starts the description at the top; only a recreated
					// dialog restores an earlier scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUri(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and
	 * preferences, then shows msg if it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		// Save the setting for use in this activity
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Make the change in the service as well
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only shuffle the service playlist if it doesn't match the one shown here
				boolean shuffleServiceList;
				// onServiceConnected can make both fields point at one Playlist, which the local
				// shuffle above has already reordered. hasSameOrder stops a second shuffle in that
				// case; with no local playlist the service list is always shuffled.
				if (playlist == null)
					shuffleServiceList = true;
				else
					shuffleServiceList = servicePlaylist.hasSameOrder(playlist) == false;
				if (shuffleServiceList)
					servicePlaylist.shuffle();
			}
		}

		// Update the GUI
		updateShuffleIndicator(mode);

		// Save the setting and display a message
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// Stored as the enum constant name and read back with valueOf in getShuffleMode,
				// so renaming a constant makes the stored value throw IllegalArgumentException.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		// The options-menu paths pass null so no toast appears; the indicator buttons pass a
		// message.
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * SEQUENTIAL resets the icon and tints it with iconColor, while SHUFFLE keeps the current icon
	 * and tints it with accentColor. Nothing happens if the layout has no indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service first, then the local playlist, the indicator and the
	 * "REPEAT_MODE" preference, which getRepeatMode reads back by enum name.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain icon. OFF gets
	 * iconColor and both active modes get accentColor at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument.
	 * Back or outside-touch dismissal goes to onCancel instead.
	 */
	private void showConfirmDialog(String confirm, DialogInterface.OnClickListener onButtonClick, DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(confirm)
			.setPositiveButton(android.R.string.ok, onButtonClick)
			.setNegativeButton(android.R.string.cancel, onButtonClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * The started flag is also forced false when the service is playing some other playlist, so
	 * this screen never shows Pause for a list it is not playing.
	 */
	private void updatePlayPauseButtons(boolean started)
	{
		started = started && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (started)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (started)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True if the cached file exists on the device
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Only the single most recent failing URI is remembered. Example: stream A fails, then stream
	 * B fails; A counts as new again and is fetched once more.
	 */
	private boolean isNewUri(String uri)
	{
		return (uri != null && !uri.equals(lastBadUrl));
	}

	/**
	 * pendingTrackItem is the item whose info the spinner dialog is fetching and is saved as a
	 * Parcelable, so a recreated activity restarts the fetch. currentTask lets the spinner's
	 * cancel and onDestroy stop it.
	 */
	TrackInfoTask currentTask;
	AudioItem pendingTrackItem;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Opens the system screen where the user allows this app to modify system settings. When it
	 * closes, onActivityResult checks canWriteSettings and continues with the storage permission
	 * step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// Save the request, in case we have to manually request the permission from the user
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI opens the settings page for this app itself rather
							// than the general list.
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The resultCode is not used; the permission is rechecked directly because that settings
		// screen returns no result of its own.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings())
				{
					// Do what we were doing before we requested the permission
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks the view up once and caches it; it does nothing if the layout has no total-time view.
	 */
	private void setTotalTimeText(String val)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(val);
	}

	/**
	 * accent -1 means no explicit colour: onCreate passes -1, and onToolbarSwatchReady later
	 * passes the swatch accent. The accent then comes from the primary text colour of the toolbar
	 * theme, and iconColor from its secondary text colour with accentColor as the fallback
	 * argument.
	 */
	private void applyThemeColors(int accent)
	{
		// Use the given color as the accent color, otherwise take it from the toolbar theme
		if (accent == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeFor(this, toolbarTheme));
		}
		else
			accentColor = accent;

		iconColor = accentColor;

		// Derive the indicator color from the toolbar theme, if there is one
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeFor(this, toolbarTheme), accentColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// The shuffle and repeat indicators use iconColor
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony available for ringtones. Each failure shows its own long toast. On
	 * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// Get the selected item
				AudioItem selected = null;
				if (playlist.isValidIndex(trackIndex))
					selected = playlist.getItem(trackIndex);

				if (selected != null)
				{
					if (selected.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Initialise the service from which we'll set the sound and start it going
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_ITEM", selected);
						intent.putExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sampleapp.acc.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shared preferences holding shuffle and repeat mode. The list scroll position is kept
	 * separately in this activity's getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.sampleapp.acc.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Get the repeat mode - ONE_TRACK, ALL_TRACKS or OFF
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// valueOf either returns a constant or throws, and the stored default is OFF, so the
		// fallbacks below run only when getPrefs returns null.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Get the shuffle mode - SEQUENTIAL or SHUFFLE
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same scheme as getRepeatMode: with preferences present the result comes from the stored
		// name, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Localized name of a RingtoneManager sound type for error toasts. Callers pass only the three
	 * types handled; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int id;

		switch (soundType)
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(id);
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the title survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setCurrentTimeText(String val)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(val);
	}

	/**
	 * Asks the playlist manager to expand and save this song list
	 */
	private void expandPlaylist()
	{
		// Registers a playlist built from the path and the stored modes as the manager's current
		// playlist, then passes the four resource array ids so the service can expand the tracks.
		// It asks the service to save afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// broadcast ends the refresh progress shown below.
		Intent intent = new Intent("com.sampleapp.acc.Audio453987.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio453987_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio453987/playlist_880507_739462_453987";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio453987_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453987_track_files);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453987_track_titles);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453987_track_descriptions);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453987_track_types);

		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME", "Audio453987_playlist.json");
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Regenerates the song list
	 */
	private void refreshList()
	{
		// Creates the adapter on the first call and afterwards only swaps its playlist, so the
		// list keeps its adapter across reloads. Nothing happens before onCreate has found the
		// RecyclerView.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio453987));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to where it was
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// "listIndex" is written by savePlaybackState in onPause and before a refresh; 0 is
			// the fallback for a first run.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Play the track requested
		if (playlist != null && audioService != null)
		{
			// autoPlayTrack takes precedence over autoPlayPending. Either plays only when the
			// service is stopped, or paused on a different playlist, so current playback of this
			// list is not interrupted. In onCreate the service is not yet bound, so this waits for
			// onServiceConnected.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * True only when both exist and the service's playlist is this activity's playlist, by the
	 * isSamePlaylist test. Most controls use it to choose between driving the service and just
	 * moving the local selection.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite() is only available from API 23
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	/**
	 * Treats a missing TelephonyManager as having telephony; only a phone type of NONE turns
	 * ringtone setting off.
	 */
	private boolean hasTelephony()
	{
		boolean has = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			has = false;

		return has;
	}

	/**
	 * Shows a spinner in place of the refresh item if the menu exists; otherwise it sets
	 * progressWanted so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWanted = false;
		}
		else
			progressWanted = true;
	}

	/**
	 * Restores the normal refresh icon and drops any pending request to show progress.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);

		progressWanted = false;
	}

	void updatePlaybackUi()
	{
		// The seek bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist. Its range is the
			// track duration, and position updates use the same units.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// Set the track title if not set
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					// -1 is how the service reports an unknown position or duration; both show as
					// 0:00.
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

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Ensure we're getting progress updates if needed
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when this playlist is the one playing;
						// otherwise just the time text follows the thumb.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Another list is playing or nothing is: reset all controls to their idle state
				// and stop the pause blink. The rows are redrawn so no row still shows a playing
				// state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist is handed to the manager through its static current-playlist slot before
		// the SAVE intent starts; the service writes it to Audio453987_playlist.json.
		Intent intent = new Intent("com.sampleapp.acc.Audio453987.PlaylistManager.action.SAVE", null, this, Audio453987_PlaylistManager.class);
		intent.putExtra("com.sampleapp.acc.PlaylistManager.extra.FILENAME", "Audio453987_playlist.json");
		Audio453987_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track selected
	 */
	private void attachPlaylists(Playlist newPlaylist)
	{
		// Example: the service is playing track 5 of the same playlist, and a reloaded copy
		// arrives. If the service's index still points at its current item, that index is kept;
		// otherwise the item is looked up in the new list by identity, then by URI. Only a valid
		// index is applied. A service playing a different playlist is left untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The player state is copied onto the new list so rows show the right playing or
				// paused state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private ServiceConnection playServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Order matters: the UI is first synced to the service, a paused state restarts the
			// blink, then the playlists are merged and any requested auto-play starts.
			audioService = (AudioService) ((AudioBinder) service).service.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.State.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist takes this one. A service already on this playlist
				// shares its instance with the activity and the adapter, so later index changes on
				// either side are seen by both.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service doesn't have a playlist. We'll initialise it with this one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Use the service's playlist in this activity
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// The first point at which both the playlist and the service exist, so auto-play
				// requests saved in onCreate are carried out here.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The shared "audio_cache.dat" is selected first, then this activity's own cache file
			// is merged in and deleted. Sync starts last, so it sees the merged entries.
			cacheService = (AudioCacheService) ((AudioBinder) service).service.get();
			cacheBound = true;

			// Select the shared cache file
			cacheService.selectFile("audio_cache.dat");

			// Merge and delete this activity's own cache file
			cacheService.mergeAndDelete("Audio453987_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio453987.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// onStop also clears cacheService, but only when the unbind happens there.
			cacheConnectionHandle = null;
		}
	};

	/**
	 * Visibility is restored so a stop in the middle of a blink never leaves the time hidden.
	 */
	void stopBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reconciles every track's cache entry with what is on disk and what the player is doing. Its
	 * Boolean result says whether any entry changed, and onPostExecute then redraws the list. It
	 * reads the activity's fields from a background thread and checks isCancelled between tracks,
	 * so the cancel in onStop ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio453987 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean anyChanges = false;
			if (currentPlaylist != null && this.activity.cacheService != null) {
				// Both connectivity checks are read once per run, so every track in this pass is
				// judged against the same connection state.
				boolean hasConnection = ConnectivityChecker.isConnected();
				boolean wifiConnection = ConnectivityChecker.isWifiConnected();
				if (this.activity.audioService != null) {
					boolean playlistIsPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() is used so no track here is
					// treated as the playing one.
					AudioItem playingItem = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					anyChanges = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = this.activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean playingTrack = track.isSameAs(playingItem);
							if (this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A cached flag is kept only while connected and the file exists.
								// A DOWNLOADED entry without the flag gets the flag if its file is
								// present, or falls back to NONE. Example: offline, a cached track
								// loses its flag and the list redraws.
								if (cacheItem.cached) {
									if (!(hasConnection && this.activity.cachedFileExists(cacheItem.path))) {
										this.activity.cacheService.setItemFlag(uri, false);
										anyChanges = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									if (hasConnection && this.activity.cachedFileExists(cacheItem.path)) {
										this.activity.cacheService.setItemFlag(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									anyChanges = true;
								}
								// The state is read from the snapshot taken before the updates
								// above.
								CacheItem.Status trackState = cacheItem.state;
								// Queued downloads start only on Wi-Fi, and only for cacheable
								// tracks that are not live streams.
								if (wifiConnection && trackState == CacheItem.Status.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										this.activity.cacheService.download(track.uri);
									}
								} else if ((trackState == CacheItem.Status.PLAYING || trackState == CacheItem.Status.STREAMING)
									&& (!playlistIsPlaying || !playingTrack)) {
									// A PLAYING or STREAMING mark left on any track that is not
									// the service's current track becomes STOPPED.
									this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									anyChanges = true;
								}
							}
							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. Any other service state skips the
							// update without counting a change.
							if (playlistIsPlaying && playingTrack) {
								CacheItem.Status newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.Status.STREAMING;
									} else {
										newState = CacheItem.Status.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.Status.PAUSED;
								}
								this.activity.cacheService.setItemStatus(uri, newState);
								anyChanges = true;
							}
						}
					}
				} else {
					// Without the playback service only the cached flag and DOWNLOADED entries are
					// reconciled; no states change and no queued downloads start.
					int count = this.activity.playlist.size();
					anyChanges = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = this.activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (hasConnection && this.activity.cachedFileExists(cacheItem.path)) {
										continue;
									}
									this.activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (hasConnection && this.activity.cachedFileExists(cacheItem.path)) {
										this.activity.cacheService.setItemFlag(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}
								anyChanges = true;
							}
						}
					}
				}
			}
			return new Boolean(anyChanges);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The shared static checker decides with the "material" key whether a parent screen can be
		// navigated to.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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

	private int toolbarColor;

	/**
	 * Called when the toolbar color has been set, so we can ensure other screen elements
	 * are the required color too.
	 */
	@Override
	protected void onToolbarSwatchReady(
		int colorPrimary,
		int colorAccent)
	{
		// -1 means the swatch has no primary colour, so the control panel keeps its layout
		// background. The accent is applied either way.
		if (colorPrimary != -1)
		{
			toolbarColor = colorPrimary;

			// Set the background color of the music control panel
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(colorAccent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio453987_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control panel must be inflated before the button lookups below, because those
		// buttons live in its layout. setInflatedId with NO_ID keeps the id declared in
		// music_controls instead of giving the inflated view a new one.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		// Set the shuffle icon
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		// Set the repeat icon
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// recyclerView setup
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout is expected to contain the RecyclerView; later code uses the field without a
		// null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name's resource is resolved only while it still holds its initial value.
		if (defaultAppNameRes == -1)
			defaultAppNameRes = ColorUtils.getDefault(this);

		// Becomes 1 when a track info fetch was under way at save time, which forces an immediate
		// playlist reload below.
		int gettingTrackInfoCount = 0;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The Bundle keys here must match those written in onSaveInstanceState exactly.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfoCount = 1;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored title back on screen before the service is bound.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check intent params
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested. Playback starts later, once both the playlist and
			// the service are available.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, for example after a rotation, no
		// second request starts; its broadcast reaches the receiver that onStart registers.
		if (!Audio453987_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio453987_track_types,
				R.array.Audio453987_track_files);

			if (playlistExpandable)
			{
				// If the main file list can be expanded with the refresh button,
				// show the refresh button on the toolbar.
				needRefreshAction = true;

				// Force a reload while the track info dialog is being shown,
				// otherwise accept a saved playlist up to a day old
				long considerValid = (showingTrackInfo || gettingTrackInfoCount > 0)
					? 0L
					: 86400L * 1000L;
				loadPlaylist(considerValid);
			}
			else
			{
				// The playlist can't be expanded, so just build it in this activity and don't save it

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio453987/playlist_880507_739462_453987";
				expander = expander.fromResources(this,
					R.array.Audio453987_track_files,
					R.array.Audio453987_track_titles,
					R.array.Audio453987_track_descriptions,
					R.array.Audio453987_track_types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Only a fresh launch recomputes these flags; after recreation they were restored from
			// the Bundle above.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
					R.array.Audio453987_track_types,
					R.array.Audio453987_track_files);

			if (Audio453987_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Turn on the media volume for whenever this activity is in the foreground
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Initial pass with -1 (no explicit accent); onToolbarSwatchReady may apply the real
		// accent later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per activity and reused; the inflated track info view
		// is kept in a field for onPrepareDialog. OK and cancel both clear showingTrackInfo, so a
		// later state save does not reopen the dialog.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner stops the fetch and clears pendingTrackItem, so
						// neither its result nor a restored state reopens the dialog.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Updates the track info UI with the current track info, or starts fetching it
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:

				// A recreated activity may prepare this dialog after the user already closed it;
				// the flag stops a stale refill.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				String val;

				// Each section below follows one rule: heading, divider and text are shown
				// together when the field is non-empty and hidden together otherwise. The title is
				// the exception and falls back to the track_has_no_title string.
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					val = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						val = trackInfoTitle;
					tv.setText(val);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the dialog is laid out; before
							// that the ScrollView has no content height to scroll within.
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
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				// onPrepareDialog runs on every showDialog, including the re-show after
				// recreation, so a restored pendingTrackItem starts its fetch again here. Live
				// streams use MetadataTask, assets use AssetMetadataTask, and everything else uses
				// TrackInfoUrlTask. Each task is stored in currentTask so it can be cancelled.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					// A live stream URI that previously returned no data is recorded in
					// lastBadUrl and is not fetched again. Its dialog shows only the item's own
					// title and description.
					if (trackItem.type.isLiveStream())
					{
						// Only fetch info for streams that haven't already failed to give any
						if (isNewUri(trackItem.uri))
						{
							TrackInfoUrlTask.ResultHandler listener = new TrackInfoUrlTask.ResultHandler()
							{
								@Override
								public void onTrackInfoResult(final TrackData data)
								{
									// A null or empty result marks this URI as bad. lastBadUrl is
									// saved with the instance state, so this survives recreation.
									if (data == null || data == TrackData.empty())
										lastBadUrl = trackItem.uri;

									showTrackInfo(trackItem, data);
								}
							};

							// The task receives the stream URI; its callback records failures
							// before handing the result to showTrackInfo.
							MetadataTask task = new MetadataTask(listener);
							currentTask = task;
							task.execute(new String[]{trackItem.uri});
						}
						else
						{
							showTrackInfo(trackItem, TrackData.empty());
						}
					}
					else
					{
						TrackInfoUrlTask.ResultHandler listener = new TrackInfoUrlTask.ResultHandler()
						{
							@Override
							public void onTrackInfoResult(final TrackData data)
							{
								showTrackInfo(trackItem, data);
							}
						};

						if (trackItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							currentTask = task;
							try
							{
								// Asset paths are the playlist folder and the file joined with
								// "/", or the bare file when the folder is null or empty. A screen
								// recreated during the fetch may have no playlist yet.
								String file = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								String source = file;
								if (folder != null && !"".equals(folder))
									source = folder + "/" + file;

								// openFd throws IOException for a missing asset or one it cannot
								// open as a descriptor; the catch then shows the dialog with the
								// item's own details only.
								AssetFileDescriptor fd = getAssets().openFd(source);
								task.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(trackItem, TrackData.empty());
										}
									});
								}
							}
						}
						else
						{
							TrackInfoUrlTask task = new TrackInfoUrlTask(listener);
							currentTask = task;
							task.execute(new String[]{trackItem.uri});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// No item to fetch, for example after a cancel. The spinner is removed in
						// a posted step rather than during its own preparation.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}

				break;
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as the -1 RecyclerView uses for a row no longer bound, are
		// ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position)
	{
		// The index is set before the service receives the playlist, so the service sees the
		// chosen track as current.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is checked through the adapter; a missing adapter or row stops here before
		// anything goes to the service.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null)
			return;

		// Get the playlist into the service
		if (audioService != null)
		{
			// Playback needs a bound service; without one nothing is sent. Auto-play requests are
			// handled separately in onServiceConnected.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// Ask the service to play the track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service gets both the playlist object and the track index through the PLAY
			// intent.
			intent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", position);
			startService(intent);

			// Invalidate our track title so that it gets updated
			titleView = null;

			// Normally bound already from onStart. If not, the PLAY intent doubles as the bind
			// intent and onServiceConnected refreshes the UI when the connection arrives.
			if (!serviceBound)
			{
				// Bind to the service so that we can control playback
				bindRequested = true;
				bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position, and the group id picks the action in
		// onContextItemSelected.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(IDM_AS_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);


		// Ringtone is offered only on devices with telephony; setAsSound checks this again.
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(IDM_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(IDM_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(IDM_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(IDM_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are row positions, so -1 marks an item this screen did not add; it goes to the
		// superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case IDM_AS_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					// Permission chain: from API 23 the write-settings grant comes first, then the
					// storage permission, then setAsSound. Each step remembers the sound type and
					// position in the pending fields.
					if (canWriteSettings())
						requestStoragePermission(RINGTONE_PERMISSION_REQUEST_ID, position);
					else
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_ID, position);
				}
				break;
			case IDM_AS_NOTIFICATION_SOUND:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST_ID, position);
					else
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_ID, position);
				}
				break;
			case IDM_AS_ALARM_SOUND:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermission(ALARM_PERMISSION_REQUEST_ID, position);
					else
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_ID, position);
				}
				break;
			// The share case returns true whether or not an intent was built; a successful share
			// breaks to the same final return.
			case IDM_SHARE:
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							String listeningTo = getListeningTo(selected);
							if (listeningTo.length() == 0)
								listeningTo = getString(R.string.listening_to, ColorUtils.resolve(this, defaultAppNameRes));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						break;
					}
				}
				return true;
			// Downloads a track and plays it when done. The completion action is a PendingIntent
			// that starts AudioService with the track index, the playlist id, the manager prefix
			// and a second PendingIntent to reload the saved playlist. Each gets its own
			// IdGenerator request code, so the two PendingIntents are not merged into one. With no
			// bound cache service the download is sent as an intent.
			case 11: // download Action
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null && selected.isCacheable())
					{
						// Can't download a live stream
						if (!selected.type.isLiveStream())
						{
							int actionId = IdGenerator.next();

							// Create the intent to start playing the selected track when the download is complete
							Playlist selectedPlaylist = playlist;
							String trackTitle = selected.title;
							Intent intent = new Intent("com.sampleapp.acc.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", position);
							intent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);
							if (selectedPlaylist != null)
								intent.putExtra("com.sampleapp.acc.extra.PLAYLIST_ID", selectedPlaylist.id);
							intent.putExtra("com.sampleapp.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio453987_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								intent.putExtra("com.sampleapp.acc.extra.TITLE", trackTitle);
							Intent playlistLoadIntent = Audio453987_PlaylistManager.createLoadIntent(this, "Audio453987_playlist.json");
							intent.putExtra("com.sampleapp.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, actionId, intent, 0);

							if (pendingIntent != null)
							{
								// Start the download service
								if (cacheService != null)
								{
									cacheService.startDownload(selected.uri,
										false,
										true,
										pendingIntent);
								}
								else
								{
									intent = new Intent("com.sampleapp.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.sampleapp.acc.extra.FROM_URI", selected.uri);
									intent.putExtra("com.sampleapp.acc.extra.AUTOPLAY", true);
									intent.putExtra("com.sampleapp.acc.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								break;
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			// Queues the track for download without auto-play; CacheSyncTask starts queued
			// downloads on Wi-Fi.
			case 12: // addToDownloads Action
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null && selected.isCacheable())
					{
						// Can't download a live stream
						if (!selected.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(selected.uri);
							else
							{
								Intent intent = new Intent("com.sampleapp.acc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sampleapp.acc.extra.FROM_URI", selected.uri);
								intent.putExtra("com.sampleapp.acc.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Only a bound cache service can cancel a download; there is no intent fallback here.
			case 13: // removeFromDownloads Action
				if (playlist != null && cacheService != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null)
						cacheService.cancelDownload(selected.uri);
				}
				break;
			// Both play action groups lead to the same track start as a row tap.
			case 14: // play Action
			case 15: // play Action
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause Action
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing; other rows are ignored.
				if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrent(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // stop Action
				if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrent(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // restartPlayback Action
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					// Example: the track is paused at 2:00. If it is the one playing, the service
					// seeks to 0 and its saved cache position is reset. For any other track only
					// the saved position is reset, so its next play starts from the beginning.
					if (isPlayingCurrentPlaylist() && playlist.isCurrent(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setPosition(playlist.getUri(position), 0);

						updated = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPosition(playlist.getUri(position), 0);
						updated = true;
					}

					// Update the UI to reflect the playback position change
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // removeFromCache Action
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null)
					{
						// Deletes directly through the bound service, or sends a DELETE intent
						// when the service is not bound.
						if (cacheService != null)
							cacheService.deleteItem(selected.uri);
						else
						{
							Intent intent = new Intent("com.sampleapp.acc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sampleapp.acc.extra.FROM_URI", selected.uri);
							startService(intent);
						}
					}
				}
				break;
			case IDM_AS_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null)
					{
						// Storing pendingTrackItem and then showing the spinner dialog starts the
						// fetch from onPrepareDialog.
						selected.type.isLiveStream();

						pendingTrackItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio453987_activity_title);
	}

	/**
	 * Event name derived from the activity type; every caller here discards the result.
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is forced into the toolbar when sharing is enabled and removed otherwise.
		// The refresh item is kept only for expandable playlists, and any progress requested
		// before the menu existed is shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add the Share menu option if needed
		if (shareActionEnabled)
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

		// Setup the refresh button
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWanted)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument overload, passing the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens; an unknown repeat mode falls to OFF.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffle = getShuffleMode();
				MenuItem menuItem = subMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId;

				switch (getRepeatMode())
				{
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = super.onOptionsItemSelected(item);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = super.onOptionsItemSelected(item);
				break;
			case R.id.repeat_mode_off:
				// Repeat modes apply only when a playlist exists; otherwise the item goes to the
				// superclass.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = super.onOptionsItemSelected(item);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = super.onOptionsItemSelected(item);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = super.onOptionsItemSelected(item);
				break;

			case R.id.share:
				String listeningTo = "";
				// Prefers the service's now-playing text, adding the URI for remote items. With no
				// track loaded it uses the playlist's current item, and with nothing at all it
				// falls back to the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, track);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
						listeningTo = getListeningTo(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, ColorUtils.resolve(this, defaultAppNameRes));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position and play state are saved before expansion replaces the
				// playlist, so refreshList can restore the list position.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Saves the scroll position and the playlist's play state
	 */
	private void savePlaybackState()
	{
		// The first completely visible row is stored, or 0 when none is fully visible. The player
		// state and current track are stored alongside it in this activity's private preferences.
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences.Editor ed;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The track comes from pendingTrackIndex, set before the request. A denial or an empty
		// result does nothing, and the pending fields are cleared for every request code.
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Brings the playlist back after the activity returns from the stop state. An expansion
		// that was never saved is redone, a saved list is reloaded if under a day old, and any
		// other status leaves it unchanged.
		if (playlistExpandable)
		{
			AdHelper.reset();

			// Expand again if the last expansion wasn't saved, otherwise
			// load the saved playlist
			PlaylistStatus status = Audio453987_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400 * 1000);
		}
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
		// Runs on every pause, so the list position is stored even if the process is later killed.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flag that this instance is being retained across a configuration change
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending; onCreate uses its presence to force a reload and
		// onPrepareDialog to restart the fetch.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset is read only while the dialog is showing; otherwise the field's
		// last value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save the scrollview position
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Refreshed on every start, so a preference changed elsewhere takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service. We'll use it to get the player state
		// and whether the playlist is playing or paused etc.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.sampleapp.acc.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);
			bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, so repeated onStart calls never
		// register twice. onStop unregisters them all again.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sampleapp.acc.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sampleapp.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sampleapp.acc.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sampleapp.acc.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sampleapp.acc.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sampleapp.acc.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sampleapp.acc.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Shows the current state at once using whatever service reference is still held;
		// onServiceConnected repeats this once binding completes.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes never overlap.
		if (playlistExpandable && !Audio453987_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelling first stops the sync from touching the cache service after it is unbound
		// below.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so onStart binds again, also for a bind still waiting for its
		// connection. Receivers are unregistered here and re-registered in onStart, so they listen
		// only while the activity is visible.
		if (serviceBound || bindRequested)
		{
			unbindService(playServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing seekBar also ends the progressUpdater loop, which stops when it finds no seek
		// bar.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// Stops any metadata fetch so its callback does not post dialogs to a destroyed activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Repeats the ad load for the delayed-load path.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		switch (view.getId())
		{
			// Plays the playlist's current index, falling back to 0 when there is no playlist, and
			// hands the service this activity's playlist first.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.sampleapp.acc.extra.TRACK_INDEX", position);
					intent.putExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// While this playlist plays, the service changes track. Otherwise only the local
				// selection moves and the rows are redrawn, without starting playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Move to the next position without starting playback
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;

			case R.id.indicator_shuffle:
				// Toggles between the two shuffle modes, reading the current one from preferences.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step.
				switch (getRepeatMode())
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
				break;
		}
	}

	/**
	 * Updates the bar and time text once a second. It reschedules itself only while the service is
	 * playing, so pausing, stopping or a cleared seekBar ends the loop. An unknown position (-1)
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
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
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips visibility, so the time blinks while paused; stopBlink leaves it
				// visible.
				int visibility = (timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeView.setVisibility(visibility);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this playlist, so another list's events
	 * never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.sampleapp.acc.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateStr = intent.getStringExtra("com.sampleapp.acc.extra.STATE");
				intent.getIntExtra("com.sampleapp.acc.extra.PLAYER_TYPE", 0);
				// The state extra is the name of an AudioService.State constant.
				AudioService.State state = AudioService.State.valueOf(playerStateStr);
				switch (state)
				{
					// Preparing resets the position and shows Pause at once. Stopped blanks a real
					// title but leaves the no_track text. Playing resyncs the whole UI. Paused
					// shows Play and starts the time blink. The rows are then redrawn.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Get the seekbar in case onStart() hasn't been called yet
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.sampleapp.acc.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Moves the bar to the broadcast position, defaulting to 0 when the extra is
					// missing.
					int position = intent.getIntExtra("com.sampleapp.acc.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.sampleapp.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.sampleapp.acc.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, a real title is
				// replaced by an empty one.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.sampleapp.acc.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.sampleapp.acc.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.sampleapp.acc.extra.ERROR_MESSAGE");
				// Service errors replace the title text instead of showing a toast.
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.sampleapp.acc.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.sampleapp.acc.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// replacePlaylist is worked out before the playlist field is replaced, comparing the
			// service's list with the old one. The stored modes then override those in the loaded
			// file.
			if ("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Use the saved playlist
				boolean replacePlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio453987_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is matched to the new list, the rows and indicators are
					// refreshed, the list is saved again, and the UI is resynced. A paused track
					// restarts the blink.
					attachPlaylists(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.State.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist is usable, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Use the expanded playlist
				boolean replacePlaylist = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio453987_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylists(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.sampleapp.acc.Audio453987.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error needs a reaction here, to hide the progress; save and
				// load errors are ignored.
				String status = intent.getStringExtra("com.sampleapp.acc.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);

					switch (errorStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							return;
					}
				}
			}
		}
	}

	/**
	 * Runtime permission request codes 1 to 3, one per sound type, echoed back to
	 * onRequestPermissionsResult. They are kept apart from REQUEST_WRITE_SETTINGS_PERMISSION,
	 * which uses 50.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_ID = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_ID = RINGTONE_PERMISSION_REQUEST_ID + 1;
	private static final int ALARM_PERMISSION_REQUEST_ID = RINGTONE_PERMISSION_REQUEST_ID + 2;
}
