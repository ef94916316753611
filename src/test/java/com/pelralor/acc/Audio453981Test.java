/*
 * Drives the Audio453981 screen under Robolectric through a shared ScreenTestSupport. Each test
 * starts the screen, then acts on its rows, buttons, options menu and context menus. It checks the
 * AudioService player, the cache service, started intents, toasts and dialogs. setUp builds the
 * support, starts its file server and takes the player before any test, and tearDown closes the
 * support. The start helper fills the controller and screen fields that text and trackInfo read,
 * so it has to run first in every test. The last two tests start the subtype Audio453983 through
 * the same helper and check its own playlist manager, saved file and track-info path.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * Audio453981's jobs, each through the screen as the launcher starts it; then what Audio453983,
 * the same screen over its own manager, resources and track-info classes, does differently.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio453981Test {

    /**
     * Address of the "Remote tone" row (row 2), used as the key for the cache service, the
     * player's uri, the share text and the metadata shadow.
     */
    private static final String REMOTE = "http://localhost:8765/remote_tone.wav";

    private ScreenTestSupport support;
    /**
     * The wildcard lets the same field hold an Audio453981 or its subtype Audio453983.
     */
    private ActivityController<? extends Audio453981> controller;
    private Audio453981 screen;
    private AudioService player;

    @Before
    public void setUp() {
        support = new ScreenTestSupport();
        // Started before each test, since the remote row's tag reads, downloads and plays go to
        // REMOTE.
        support.startFileServer();
        // Taken before any screen starts; the tests compare every control they tap against this
        // one player instance.
        player = support.service(AudioService.class);
    }

    @After
    public void tearDown() {
        support.close();
    }

    /** Starts the screen from the launcher and waits until it shows its expanded list. */
    private void start(Class<? extends Audio453981> type) {
        controller = support.start(type);
        screen = controller.get();
        // More than four rows is taken as the sign that the playlist has expanded; the full list
        // checked in the first test has six rows.
        support.waitFor("the expanded list", () -> ScreenTestSupport.rowTitles(screen).size() > 4);
    }

    /** Waits for the track-info dialog and returns its text view of that id. */
    private TextView trackInfo(int viewId) {
        // Reads from the dialog that the support waits for, not from the screen's own layout.
        return (TextView) support.trackInfoDialog().findViewById(viewId);
    }

    private String text(int viewId) {
        // Reads from the screen's layout; a missing id or a non-TextView view fails the test with
        // an exception.
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    @Test
    public void showsItsTitleAndPlaylistFromTheLauncher() {
        start(Audio453981.class);
        assertEquals("Audio 453981", screen.getTitle().toString());
        // Later tests refer to rows by index in this order: 0 and 1 are assets, 2 is the remote
        // file, 3 the live stream, and 4 and 5 the playlist tones.
        assertEquals(Arrays.asList("Asset tone 1", "Asset tone 2", "Remote tone", "Live stream", "Playlist tone 1",
                "Playlist tone 2"), ScreenTestSupport.rowTitles(screen));
    }

    @Test
    public void aTapOnARowPlaysItsTrack() {
        start(Audio453981.class);
        support.clickRow(screen, 2);
        assertTrue(player.isPlaying());
        assertEquals("Remote tone", player.getCurrentItem().title);
        // The track title view follows the player's current item.
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Play and pause swap visibility, so only one of them shows at a time.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void thePlayButtonPlaysTheSelectedTrack() {
        start(Audio453981.class);
        support.clickRow(screen, 2);
        // Stopping first shows that the player keeps the selected track, because Play afterwards
        // replays "Remote tone" rather than starting at row 0.
        support.clickMenuItem(screen, R.id.stop);
        assertTrue(player.isStopped());
        support.click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Remote tone", player.getCurrentItem().title);
    }

    @Test
    public void pauseHaltsTheTrackAndShowsThePlayButton() {
        start(Audio453981.class);
        support.clickRow(screen, 2);
        support.click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        support.click(screen, R.id.play);
        assertTrue(player.isPlaying());
    }

    @Test
    public void stopEndsPlaybackAndShowsNoTrack() {
        start(Audio453981.class);
        support.clickRow(screen, 2);
        support.clickMenuItem(screen, R.id.stop);
        assertTrue(player.isStopped());
        // After a stop the title shows "No track" and the time goes back to "0:00".
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayerThroughTheList() {
        start(Audio453981.class);
        support.clickRow(screen, 2);
        support.click(screen, R.id.next);
        // Next from row 2 goes to row 3, and Prev returns to row 2; playing does not stop between
        // steps.
        assertEquals("Live stream", player.getCurrentItem().title);
        support.click(screen, R.id.prev);
        assertEquals("Remote tone", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        start(Audio453981.class);
        support.clickRow(screen, 2);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's range is the track's length in milliseconds.
        assertEquals(ScreenTestSupport.TRACK_MILLIS, bar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; settle then lets the
        // seek reach the player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        support.settle();
        // At least 4000, not exactly, since the track may have moved on past the seek point.
        assertTrue(player.getPosition() >= 4000);
        // 4000 ms shows as "0:04".
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        start(Audio453981.class);
        support.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        support.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Destroying the screen makes the second start a new instance, so both modes must come
        // from stored state and not from fields.
        controller.pause().stop().destroy();
        support.settle();

        start(Audio453981.class);
        // The modes are read from the player once a tap has handed it the list.
        support.clickRow(screen, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        start(Audio453981.class);
        support.clickContextMenuItem(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Asset tone 1", trackInfo(R.id.title_text).getText().toString());
        assertEquals("A short tone stored in the app", trackInfo(R.id.description_text).getText().toString());
        // A stored asset has no stream status, so that block stays hidden.
        assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        // Registers only an artist tag for REMOTE on the metadata shadow before the screen starts,
        // so the artist heading shows and the album heading stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        start(Audio453981.class);
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals("Tone Maker", trackInfo(R.id.artist_text).getText().toString());
        assertEquals(View.VISIBLE, trackInfo(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, trackInfo(R.id.album_heading).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStreamStatus() {
        support.startStreamServer("Night Drive");
        start(Audio453981.class);
        support.clickContextMenuItem(screen, 3, R.string.audio_context_menu_track_info);
        assertTrue(trackInfo(R.id.title_text).getText().toString().startsWith("Live stream"));
        String status = trackInfo(R.id.shoutcast_text).getText().toString();
        // The status text is passed as the failure message so that a mismatch prints it.
        assertTrue(status, status.startsWith("Stream status: online") && status.contains("Bitrate: "));
    }

    @Test
    public void aStreamWithoutStatusIsReportedAndThenNotAskedAgain() {
        // No stream server runs in this test, so the live stream's status lookup fails and the
        // error toast shows.
        start(Audio453981.class);
        support.clickContextMenuItem(screen, 3, R.string.audio_context_menu_track_info);
        support.waitFor("the error toast", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // The second request still opens the dialog, now with the plain row title and no status
        // block.
        support.clickContextMenuItem(screen, 3, R.string.audio_context_menu_track_info);
        support.settle();
        assertEquals("Live stream", trackInfo(R.id.title_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void eachSoundEntryTakesThePermissionStepsThenSetsTheSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings refused, a ringtone request must first go through the confirm dialog
        // and the system settings screen.
        support.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        start(Audio453981.class);

        // Ringtone: the system settings screen first, then the storage permission.
        support.clickContextMenuItem(screen, 0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.pelralor.acc", settings.getDataString());
        // Granted before the result is delivered, so the screen's check on return passes and it
        // moves on to the storage permission.
        support.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission is asked for with request code 1, and the grant below is fed back
        // directly under that same code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSound(RingtoneManager.TYPE_RINGTONE);

        // With both granted, notification and alarm go straight to the service.
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both grants in place, no dialog or request comes in between, and each entry starts
        // the sound service at once.
        ScreenTestSupport.selectContextMenuItem(screen, 0, R.string.audio_context_menu_notification_sound);
        assertSound(RingtoneManager.TYPE_NOTIFICATION);
        ScreenTestSupport.selectContextMenuItem(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertSound(RingtoneManager.TYPE_ALARM);
    }

    private void assertSound(int type) {
        // Takes the next started service intent; each call uses up one, so the calls must come in
        // the same order as the sounds were set.
        Intent request = shadowOf(support.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        assertEquals(type, request.getIntExtra("com.sampleapp.acc.SetRingtoneService.RINGTONE_TYPE", -1));
        AudioItem item = request.getParcelableExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Asset tone 1", item.title);
    }

    @Test
    public void shareSendsTheTrackTitleAndItsAddress() {
        start(Audio453981.class);
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is "Listening to", the title and the track's address, separated by
        // spaces.
        assertEquals("Listening to Remote tone " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndDeleteTakesItOut() {
        // Taken before start so the test polls the same cache instance that the screen's download
        // fills.
        AudioCacheService cache = support.service(AudioCacheService.class);
        start(Audio453981.class);
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        // The download finishes later, so the test polls until REMOTE is cached.
        support.waitFor("the download", () -> cache.isCached(REMOTE));
        File file = new File(cache.getItemPath(REMOTE));
        assertTrue(file.exists());

        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_delete_from_cache);
        support.waitFor("the delete", () -> !cache.isCached(REMOTE));
        // Deleting from the cache also removes the file from disk.
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        start(Audio453981.class);
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download_and_play);
        support.waitFor("the cached track to play", player::isPlaying);
        assertEquals(REMOTE, player.getCurrentItem().uri);
        // Same uri as the remote row, but not streaming, which shows the player reads the cached
        // copy.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheTracksDownload() {
        start(Audio453981.class);
        // Download, then cancel at once, before the downloader has the request.
        ScreenTestSupport.selectContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        // Both entries are selected at once, so the two intents sit in the queue in that order
        // before any download runs.
        ScreenTestSupport.selectContextMenuItem(screen, 2, R.string.audio_context_menu_cancel_download);
        Intent download = shadowOf(support.app).getNextStartedService();
        Intent cancel = shadowOf(support.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertTrue(cancel.getAction().endsWith("FileDownloader.action.CANCEL"));
        // The extra's key shares the action's prefix: for an action P +
        // "FileDownloader.action.CANCEL" the key is P + "extra.FROM_URI".
        assertEquals(REMOTE, cancel.getStringExtra(cancel.getAction().replace("FileDownloader.action.CANCEL",
                "extra.FROM_URI")));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        start(Audio453981.class);
        // The reference lets the wait below tell the refreshed playlist from the one shown at
        // start.
        Playlist shown = Audio453981_PlaylistManager.getCurrentPlaylist();
        support.clickMenuItem(screen, R.id.refresh);
        // Both checks are needed: a new playlist object, and a SAVED status that marks the end of
        // that refresh's save.
        support.waitFor("the new expansion", () -> Audio453981_PlaylistManager.getCurrentPlaylist() != shown
                && Audio453981_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // The refresh item's action view is cleared once the refresh is done.
        assertNull(MenuItemCompat.getActionView(ScreenTestSupport.optionsMenu(screen).findItem(R.id.refresh)));
        support.clickRow(screen, 4);
        assertEquals(Audio453981_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        // Row 4 of the new list plays from the playlist object the manager now holds.
        assertEquals("Playlist tone 1", player.getCurrentItem().title);
    }

    @Test
    public void theListIsSavedOnStop() {
        start(Audio453981.class);
        File saved = new File(screen.getFilesDir(), "Audio453981_playlist.json");
        // Waiting for the first save keeps the delete below from racing that save.
        support.waitFor("the save after expanding", () -> Audio453981_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // The file is deleted so that its return can only come from the save made on stop.
        assertTrue(saved.delete());
        controller.pause().stop();
        support.waitFor("the save on stop", saved::exists);
    }

    @Test
    public void onAReturnTheReloadedListKeepsTheTrackThatPlaysCurrent() {
        start(Audio453981.class);
        File saved = new File(screen.getFilesDir(), "Audio453981_playlist.json");
        support.waitFor("the save after expanding", () -> Audio453981_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());
        support.clickRow(screen, 2);
        Playlist before = player.getPlaylist();
        controller.pause().stop();
        // The file is back once the save that onStop asked for has begun, and SAVED then marks its end.
        support.waitFor("the save on stop", () -> saved.exists()
                && Audio453981_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // While the screen is away, the player goes on to the next track.
        player.onStartCommand(new Intent(player.getNextAction(), null, support.app, AudioService.class), 0, 1);
        support.settle();
        controller.restart().resume();
        support.waitFor("the reloaded list", () -> player.getPlaylist() != before);
        support.click(screen, R.id.next);
        // Worked through: the tap plays row 2, the next action moves the player to row 3, and the
        // reloaded list keeps row 3 current, so Next gives row 4, "Playlist tone 1".
        assertEquals("Playlist tone 1", player.getCurrentItem().title);
    }

    @Test
    public void audio453983ShowsItsTitleAndItsOwnManagersList() {
        start(Audio453983.class);
        assertEquals("Audio 453983", screen.getTitle().toString());
        support.clickRow(screen, 5);
        // The player's list comes from Audio453983_PlaylistManager, not from Audio453981's
        // manager.
        assertEquals(Audio453983_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        assertEquals("Playlist tone 2", player.getCurrentItem().title);
        // The saved file is named after Audio453983.
        support.waitFor("its own saved list", () -> new File(screen.getFilesDir(), "Audio453983_playlist.json").exists());
    }

    @Test
    public void audio453983ShowsTrackInfoThroughItsOwnClasses() {
        start(Audio453983.class);
        support.clickContextMenuItem(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals("Asset tone 2", trackInfo(R.id.title_text).getText().toString());
        // No stream server runs here either, so row 3's lookup fails.
        support.clickContextMenuItem(screen, 3, R.string.audio_context_menu_track_info);
        support.waitFor("the error toast", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // On that failure the screen's lastBadUrl field is set.
        assertNotNull(screen.lastBadUrl);
    }
}
