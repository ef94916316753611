/*
 * Drives the Audio453989 screen through Robolectric from a launcher start and checks playback,
 * track info, system sounds, sharing, the download cache, refresh and the saved playlist. Unlike a
 * setup that fixes storage and the media store for all tests, setUp here only clears the static
 * cache map, creates the helper and starts the file server, and each test that needs mounted
 * storage or the media provider sets it up itself. The player and cache map are looked up on every
 * use rather than kept in fields. Several assertions read player state right after a click, so
 * those tests rely on the click having taken effect by the time support.click returns.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Audio453989 started from the launcher, and each of its jobs through the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio453989Test {

    /**
     * The remote row's key in the cache map and in the metadata shadow, and also the tail of the
     * shared text.
     */
    private static final String REMOTE = "http://localhost:8765/remote_tone.wav";

    private ScreenTestSupport support;
    private ActivityController<Audio453989> controller;
    private Audio453989 screen;

    @Before
    public void setUp() {
        // The cache maps are static, so a map from an earlier test is dropped.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        support = new ScreenTestSupport();
        // Started before the screen, so the server is already up when the screen begins work on
        // its list.
        support.startFileServer();
        start();
    }

    @After
    public void tearDown() {
        support.close();
    }

    private void start() {
        controller = support.start(Audio453989.class);
        screen = controller.get();
        // Returns only once six rows show, so tests can act on any row at once; it is called again
        // after a restart.
        support.waitFor("the expanded list", () -> ScreenTestSupport.rowTitles(screen).size() == 6);
    }

    private AudioService player() {
        // Looked up on each call, so after start() runs again it still returns whatever the helper
        // now holds.
        return support.service(AudioService.class);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void playRow(int position, String title) {
        support.clickRow(screen, position);
        // Waits until the player is playing and its current title matches, so callers know the
        // named track, not just any, is playing.
        support.waitFor("playing " + title, () -> player().isPlaying() && title.equals(player().getCurrentItem().title));
    }

    @Test
    public void showsItsTitleAndPlaylistFromTheLauncher() {
        assertEquals("Audio 453989", screen.getTitle().toString());
        assertEquals(Arrays.asList("Asset tone 1", "Asset tone 2", "Remote tone", "Live stream",
                "Playlist tone 1", "Playlist tone 2"), ScreenTestSupport.rowTitles(screen));
    }

    @Test
    public void aTapPlaysTheRow() {
        playRow(1, "Asset tone 2");
        assertEquals("Asset tone 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void thePlayButtonPlaysTheList() {
        // Play from idle starts the list at the first row, and the play button is then hidden.
        support.click(screen, R.id.play);
        support.waitFor("playing", () -> player().isPlaying());
        assertEquals("Asset tone 1", player().getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseHoldsTheTrackAndPlayResumesIt() {
        playRow(0, "Asset tone 1");
        support.click(screen, R.id.pause);
        // Checked with no wait, so the pause must already hold when the click returns.
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        support.click(screen, R.id.play);
        support.waitFor("resumed", () -> player().isPlaying());
        assertEquals("Asset tone 1", player().getCurrentItem().title);
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        playRow(0, "Asset tone 1");
        support.clickMenuItem(screen, R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousStepThroughTheList() {
        playRow(1, "Asset tone 2");
        support.click(screen, R.id.next);
        // From row 1, next moves to row 2; two presses of previous then land on row 0.
        assertEquals("Remote tone", player().getCurrentItem().title);
        support.click(screen, R.id.prev);
        support.click(screen, R.id.prev);
        assertEquals("Asset tone 1", player().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        playRow(0, "Asset tone 1");
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Only the listener is called, and the player must land on exactly 4000 ms, shown as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        support.settle();
        assertEquals(4000, player().getPosition());
        assertEquals("0:04", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        support.click(screen, R.id.indicator_shuffle);
        support.click(screen, R.id.indicator_repeat);
        // The repeat mode reaches the player as soon as the indicator is clicked.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        controller.pause().stop().destroy();
        start();
        Menu menu = ScreenTestSupport.optionsMenu(screen);
        // After a full restart, the options menu's check marks and the player's shuffle mode must
        // reflect the saved choices.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    /** Picks Track info on the row and returns the info dialog's view once it shows. */
    private View trackInfo(int position) {
        support.clickContextMenuItem(screen, position, R.string.audio_context_menu_track_info);
        Dialog dialog = support.trackInfoDialog();
        // The screen's flag must be set while the info dialog is showing.
        assertTrue(screen.showingTrackInfo);
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void trackInfoOfAnAsset() {
        View info = trackInfo(0);
        assertEquals("Asset tone 1", text(info, R.id.title_text));
        assertEquals("A short tone stored in the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Turned while the info is read: Android prepares the progress dialog (3) again before
        // the list is back, which Robolectric's recreate leaves to the test.
        ScreenTestSupport.selectContextMenuItem(screen, 1, R.string.audio_context_menu_track_info);
        screen = controller.recreate().get();
        screen.showDialog(3);
        assertEquals("Asset tone 2", text(support.trackInfoDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        // Metadata is registered for the remote URL before asking, so artist and year are shown;
        // no album is given, so its field is hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        View info = trackInfo(2);
        assertEquals("Remote tone", text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone from the file server", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() {
        support.startStreamServer("Stream song");
        // The expected title is the stream name, an empty line, then the song the stream server
        // reports.
        View info = trackInfo(3);
        String separator = System.getProperty("line.separator");
        assertEquals("Live stream" + separator + separator + "Stream song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() {
        // This test mounts storage and installs the media provider itself, since setUp does
        // neither.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        // Writing settings starts refused, so the first step must go through the settings screen.
        support.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        support.clickContextMenuItem(screen, 0, R.string.audio_context_menu_ringtone);
        // First step: the user agrees and grants writing the system settings.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        support.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Second step: the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        support.waitFor("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        // With both grants held, the other sounds are set at once.
        support.clickContextMenuItem(screen, 1, R.string.audio_context_menu_notification_sound);
        // No dialog is answered for these two rows, since both grants are already held.
        support.clickContextMenuItem(screen, 1, R.string.audio_context_menu_alarm_sound);
        support.waitFor("the notification and alarm sounds", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null
                        && RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aLiveStreamIsNeverSetAsASound() {
        // Everything is granted, so the refusal can only come from the row being a live stream: a
        // toast naming the alarm sound appears and no alarm default is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        support.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        support.clickContextMenuItem(screen, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrack() {
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the literal words followed by the title and the remote URL.
        assertEquals("Listening to Remote tone " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private AudioCacheMap cache() {
        // Fetched by file name on each call, so it reads the map as it stands after setUp cleared
        // it.
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    @Test
    public void downloadsAndDeletesACachedTrack() {
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        support.waitFor("the download", () -> cache().isCached(REMOTE));
        // The path is taken while the item is cached, so the file can be watched until the delete
        // removes it.
        File file = new File(cache().getPath(REMOTE));
        assertTrue(file.exists());
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_delete_from_cache);
        support.waitFor("the delete", () -> !cache().isCached(REMOTE) && !file.exists());
    }

    @Test
    public void onReturnACachedTrackWhoseFileIsGoneIsNoLongerCached() {
        // Storage is mounted here so the cache check on return can look at the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        support.waitFor("the download", () -> cache().isCached(REMOTE));
        controller.pause().stop();
        // Settling lets the work started by the stop finish before the file is removed behind the
        // cache's back.
        support.settle();
        assertTrue(new File(cache().getPath(REMOTE)).delete());
        // Restarting and resuming brings the screen back, which is when the cache check is
        // expected to drop the mark.
        controller.restart().resume();
        support.waitFor("the cache check", () -> !cache().isCached(REMOTE));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download_and_play);
        support.waitFor("the cached track playing", () -> cache().isCached(REMOTE) && player().isPlaying());
        assertEquals("Remote tone", player().getCurrentItem().title);
        // Not streaming shows that the player uses the cached local file.
        assertFalse(player().isStreaming());
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        // Both entries are picked before the downloader gets the request.
        ScreenTestSupport.selectContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        ScreenTestSupport.selectContextMenuItem(screen, 2, R.string.audio_context_menu_cancel_download);
        // The item ends in CANCELLED and is never cached.
        support.waitFor("the cancel", () -> cache().getItem(REMOTE).state == CacheItem.Status.CANCELLED);
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        MenuItem refresh = ScreenTestSupport.optionsMenu(screen).findItem(R.id.refresh);
        Playlist before = Audio453989_PlaylistManager.getCurrentPlaylist();
        // The menu handler is called directly; while refreshing, the refresh item carries an
        // action view, which is cleared when the expansion ends.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        support.waitFor("the expansion", () -> MenuItemCompat.getActionView(refresh) == null);
        // A different playlist object shows the list was built anew, still with six rows.
        assertTrue(before != Audio453989_PlaylistManager.getCurrentPlaylist());
        assertEquals(6, ScreenTestSupport.rowTitles(screen).size());
    }

    @Test
    public void theListIsSavedOnStop() {
        // The first save comes from the initial expansion; the file is deleted afterwards, so only
        // the stop can write it again.
        File saved = screen.getFileStreamPath("Audio453989_playlist.json");
        support.waitFor("the first save", () -> Audio453989_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());
        controller.pause().stop();
        // The manager marks the list SAVED just after it has written the file.
        support.waitFor("the save", () -> saved.exists()
                && Audio453989_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }
}
