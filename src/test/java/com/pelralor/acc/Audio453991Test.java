/*
 * Drives the Audio453991 screen the way a user would, through ScreenTestSupport, which starts the
 * activity, runs a local file server and hands out the app's services. Each test taps rows,
 * buttons, the options menu or a row's context menu. It then checks the result in AudioService,
 * AudioCacheService, toasts, dialogs, started intents or files on disk. setUp starts the file
 * server and then the screen, and blocks until the playlist rows are listed. The support object is
 * held in a field that one test replaces, and tearDown closes whichever one is current at the end.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Audio453991 started from the launcher; each job through its controls, menus and context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio453991Test {

    /**
     * URI the third row is expected to carry; the share text and every cache lookup in the
     * download tests are keyed on it.
     */
    private static final String REMOTE = "http://localhost:8765/remote_tone.wav";

    /**
     * Replaced in the shuffle test to model a fresh launch, so nothing else should hold on to the
     * old instance.
     */
    private ScreenTestSupport support;
    /**
     * Kept so tests can recreate, pause, stop and restart the same activity.
     */
    private ActivityController<Audio453991> controller;
    private Audio453991 screen;

    @Before
    public void setUp() {
        support = new ScreenTestSupport();
        support.startFileServer();
        start();
    }

    /**
     * Tests read and click rows right after setUp, so this waits until more than four titles are
     * shown; the full list has six.
     */
    private void start() {
        controller = support.start(Audio453991.class);
        screen = controller.get();
        support.waitFor("the expanded list", () -> ScreenTestSupport.rowTitles(screen).size() > 4);
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Looked up through the current support on every call rather than stored, so checks made after
     * the support is replaced reach the new one.
     */
    private AudioService player() {
        return support.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return support.service(AudioCacheService.class);
    }

    private void click(int id) {
        support.click(screen, id);
    }

    private void contextItem(int position, int labelRes) {
        support.clickContextMenuItem(screen, position, labelRes);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Requires the service state, the service's current item and the title on screen to agree, so
     * a screen that lags the service fails here.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(title, player().getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void showsItsTitleAndPlaylistFromTheLauncher() {
        assertEquals("Audio 453991", screen.getTitle().toString());
        // This order fixes the row indices the other tests use: 2 is the remote file and 3 the
        // live stream.
        assertEquals(Arrays.asList("Asset tone 1", "Asset tone 2", "Remote tone", "Live stream", "Playlist tone 1",
                "Playlist tone 2"), ScreenTestSupport.rowTitles(screen));
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        support.clickRow(screen, 2);
        assertPlaying("Remote tone");
    }

    @Test
    public void playButtonPlaysTheCurrentTrack() {
        // The two NEXT presses come before anything plays, and PLAY then starts the track they
        // ended on, which is expected to be the second row.
        click(R.id.next);
        click(R.id.next);
        click(R.id.play);
        assertPlaying("Asset tone 2");
    }

    @Test
    public void pauseButtonPausesAndPlayResumes() {
        support.clickRow(screen, 0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        // After a pause the play button must be visible again, because the next click goes to it.
        assertTrue(screen.findViewById(R.id.play).isShown());
        click(R.id.play);
        assertPlaying("Asset tone 1");
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        support.clickRow(screen, 0);
        // Stop lives in the options menu rather than on a button.
        support.clickMenuItem(screen, R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextStepThePlayer() {
        support.clickRow(screen, 1);
        click(R.id.next);
        assertPlaying("Remote tone");
        click(R.id.prev);
        assertPlaying("Asset tone 2");
    }

    @Test
    public void seekBarSeeksThePlayer() {
        support.clickRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would; 4000 ms then
        // reaches the service after settle and shows as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        support.settle();
        assertEquals(4000, player().getPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextStart() {
        // Shuffle confirms itself with a toast, and one tap on repeat moves it to ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // Closing the support and starting a new one models a relaunch, so the modes read
        // afterwards must have been stored, not just held in memory.
        support.close();
        support = new ScreenTestSupport();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
    }

    /** Waits for the info dialog that the row's track-info entry opens and returns its view. */
    private TextView trackInfo(int position, int textId) {
        // The dialog is fetched through support, which waits for it, because the info is filled in
        // after the menu entry is picked.
        contextItem(position, R.string.audio_context_menu_track_info);
        return (TextView) support.trackInfoDialog().findViewById(textId);
    }

    @Test
    public void trackInfoOfAnAsset() {
        assertEquals("Asset tone 1", trackInfo(0, R.id.title_text).getText().toString());
        // The latest dialog is the one trackInfo just returned, so the description comes from the
        // same info dialog.
        assertEquals("A short tone stored in the app",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());

        // Turned while the info is read: Android prepares the progress dialog (3) again before
        // the list is back, which Robolectric's recreate leaves to the test.
        ScreenTestSupport.selectContextMenuItem(screen, 1, R.string.audio_context_menu_track_info);
        // recreate returns a new activity, so screen must be reassigned before showDialog and the
        // later lookups.
        screen = controller.recreate().get();
        screen.showDialog(3);
        // The dialog after the rotation shows row 1's title, so the picked row has to survive
        // recreation.
        assertEquals("Asset tone 2",
                ((TextView) support.trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoOfARemoteFile() {
        assertEquals("Remote tone", trackInfo(2, R.id.title_text).getText().toString());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() {
        support.startStreamServer("Night tune");
        String title = trackInfo(3, R.id.title_text).getText().toString();
        // The title must be followed by whitespace and more text, for example "Live stream"
        // followed by the station's status text, which proves the stream server was queried.
        assertTrue(title, title.matches("Live stream\\s+\\S.*"));
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream status: online"));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAfterThePermissionSteps() {
        // Mounted storage and a media provider registered under "media" give RingtoneManager
        // somewhere to write the new sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        // Write-settings starts refused, so the screen has to go through the confirm dialog and
        // the system settings screen first.
        support.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextItem(0, R.string.audio_context_menu_ringtone);

        // The write-settings step: confirm, the system screen grants it and returns.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.settle();
        // The started intent is kept so the same intent can be handed back with the result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant is switched on before the result arrives, so it is already held when the
        // screen handles the result.
        support.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // The storage-permission step: the system asks and the user grants it.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 1 is the same code fed back to onRequestPermissionsResult below.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The shadow application is granted the permission as well, so any later self-check agrees
        // with the result passed in.
        shadowOf(support.app).grantPermissions(permissions);
        screen.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        support.waitFor("the ringtone", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // With both grants held, the other sounds are set at once.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        support.waitFor("the alarm sound", () ->
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        // Only the alarm is waited for; the notification sound, requested first, is expected to be
        // set by then.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both grants are in place up front, so the only reason left for refusing is that the row
        // is a live stream.
        support.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(3, R.string.audio_context_menu_alarm_sound);
        // The expected toast is built from the same string resources with the alarm label filled
        // in, so it follows the app's wording.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingAndTheRowsTrack() {
        support.clickRow(screen, 2);
        support.clickMenuItem(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing from the menu names the playing track and appends its URI.
        assertEquals("Listening to Remote tone " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(0, R.string.audio_context_menu_share);
        // The context-menu share of an asset row carries only the title, with no URI after it.
        assertEquals("Listening to Asset tone 1",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadKeepsTheFileAndDeleteRemovesIt() {
        contextItem(2, R.string.audio_context_menu_download);
        support.waitFor("the download", () -> cache().isCached(REMOTE));
        // The file path is taken while the entry exists and is kept for the check after the
        // delete.
        File file = new File(cache().getItemPath(REMOTE));
        assertTrue(file.exists());
        contextItem(2, R.string.audio_context_menu_delete_from_cache);
        support.waitFor("the delete", () -> !file.exists());
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void theCacheTaskOnReturnUnmarksAFileThatIsGone() {
        contextItem(2, R.string.audio_context_menu_download);
        support.waitFor("the download", () -> cache().isCached(REMOTE));
        // The file is deleted behind the cache's back, so only the check run when the screen
        // returns can notice it is gone.
        assertTrue(new File(cache().getItemPath(REMOTE)).delete());
        // Pause, stop and restart take the activity back to the foreground, which starts the cache
        // task.
        controller.pause().stop().restart();
        support.waitFor("the cache task", () -> !cache().isCached(REMOTE));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        contextItem(2, R.string.audio_context_menu_download_and_play);
        support.waitFor("the downloaded track", () -> player().getState() == AudioService.State.Playing);
        assertTrue(cache().isCached(REMOTE));
        assertPlaying("Remote tone");
        // The track must play from the downloaded file, not as a stream.
        assertFalse(player().isStreaming());
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        // Both picks go in without waiting between them, so the cancel reaches the download before
        // it can finish.
        ScreenTestSupport.selectContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        ScreenTestSupport.selectContextMenuItem(screen, 2, R.string.audio_context_menu_cancel_download);
        support.waitFor("the cancel", () -> cache().getItem(REMOTE).state == CacheItem.Status.CANCELLED);
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // The playlist object is kept so the wait below can detect a new object by identity, not
        // by its contents.
        Playlist before = player().getPlaylist();
        ScreenTestSupport.optionsMenu(screen).performIdentifierAction(R.id.refresh, 0);
        // A non-null action view on the refresh item means the spinner is showing while the list
        // reloads.
        assertNotNull(MenuItemCompat.getActionView(ScreenTestSupport.optionsMenu(screen).findItem(R.id.refresh)));
        support.waitFor("the new list", () -> player().getPlaylist() != before);
        assertEquals(6, ScreenTestSupport.rowTitles(screen).size());
        support.waitFor("the spinner to stop", () -> MenuItemCompat.getActionView(ScreenTestSupport.optionsMenu(screen).findItem(R.id.refresh)) == null);
    }

    @Test
    public void theListIsSavedOnStop() {
        File saved = new File(screen.getFilesDir(), "Audio453991_playlist.json");
        // Waiting for the first save before deleting means the file found later can only come from
        // the save on stop.
        support.waitFor("the first save", () -> Audio453991_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());
        // Pause followed by stop is the lifecycle step that triggers the save.
        controller.pause().stop();
        support.waitFor("the save", saved::exists);
        // The status is also waited for, so the file is parsed only once the manager reports it as
        // saved.
        support.waitFor("the save", () -> Audio453991_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        // The file is read back with a separate loader, so the check does not depend on the
        // screen's in-memory list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(screen, "Audio453991_playlist.json");
        } catch (java.io.IOException e) {
            // Wrapping the IOException lets the test fail with the cause without declaring a
            // checked exception.
            throw new AssertionError(e);
        }
        assertEquals(6, loader.getPlaylist(screen).size());
    }
}
