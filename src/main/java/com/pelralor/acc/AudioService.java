package com.pelralor.acc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist; the screens start and bind it. */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    /** Called by a playlist manager, on its worker thread, when it has loaded a fresh playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager, on its worker thread, with the source playlist that it expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
