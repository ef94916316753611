/*
 * Binds the screen logic inherited from Audio453981 to one playlist. Each override returns fixed
 * resource ids, returns the Audio453983_PlaylistManager class, or forwards directly to a static
 * method of that manager. The four callback factories build a new AudioBrowserActivity object on
 * each call, bound to this screen and, except for the error runnable, to the given item.
 */
package com.pelralor.acc;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * The audio screen of Audio453981 over its own playlist: Audio453983_PlaylistManager, its title,
 * row layout and track arrays, and the AudioBrowserActivity track-info classes.
 */
public class Audio453983 extends Audio453981 {

    @Override
    int[] screenResources() {
        // A new six-element array is built on each call, ordered title string, row layout, then
        // the track file, title, description and type arrays.
        return new int[]{R.string.Audio453983_activity_title, R.layout.audio_list_row_audio453983,
                R.array.Audio453983_track_files, R.array.Audio453983_track_titles,
                R.array.Audio453983_track_descriptions, R.array.Audio453983_track_types};
    }

    @Override
    Class<?> managerClass() {
        return Audio453983_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audio453983_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistStatus readStatus(ContextWrapper context) {
        // This and the three state checks below pass the context unchanged to the manager's static
        // methods, because this class has no fields of its own.
        return Audio453983_PlaylistManager.readStatus(context);
    }

    @Override
    boolean isLoadingOrExpanding(ContextWrapper context) {
        return Audio453983_PlaylistManager.isLoadingOrExpanding(context);
    }

    @Override
    boolean isSavingOrExpanding(ContextWrapper context) {
        return Audio453983_PlaylistManager.isSavingOrExpanding(context);
    }

    @Override
    boolean isExpanding(ContextWrapper context) {
        return Audio453983_PlaylistManager.isExpanding(context);
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audio453983_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio453983_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio453983_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataTask.ResultListener createStreamCallback(AudioItem item) {
        return new AudioBrowserActivityFileCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoCallback(AudioItem item) {
        return new AudioBrowserActivityTrackInfoCallback(this, item);
    }

    @Override
    Runnable createFallbackRunnable(AudioItem item) {
        return new AudioBrowserActivityFallbackRunnable(this, item);
    }

    @Override
    Runnable createInfoErrorRunnable() {
        // This is the only factory without an item, since the error runnable is bound to this
        // screen alone.
        return new AudioBrowserActivityInfoErrorRunnable(this);
    }
}
