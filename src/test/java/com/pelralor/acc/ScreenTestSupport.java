package com.pelralor.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the screens under Robolectric as the app joins them. Robolectric only records the services
 * that the app starts and binds; this runs each started intent through its service (one instance
 * per service, as Android keeps it), hands each bound service's binder to its connection, and
 * starts and stops the local servers that the track data names.
 */
public class ScreenTestSupport implements Closeable {

    /** The file server over stubs/www and the stream stand-in, as res/values/tracks.xml names them. */
    public static final int FILE_PORT = 8765, STREAM_PORT = 8766;
    /** The length that every track has under the host's MediaPlayer. */
    public static final int TRACK_MILLIS = 10000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Process> servers = new ArrayList<>();
    private int startId;

    /** The intents with which the screens bind the player and the cache. */
    private final List<Intent.FilterComparison> bindIntents = Arrays.asList(
            new Intent.FilterComparison(new Intent(app, AudioCacheService.class)),
            new Intent.FilterComparison(new Intent("com.sampleapp.acc.audio.action.START", null, app, AudioService.class)));

    public ScreenTestSupport() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    /** The intent with which the launcher starts the screen: its MAIN/LAUNCHER entry in the manifest. */
    public Intent launcherIntent(Class<? extends Activity> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(screen.getName()))
                return new Intent(launcher).setClassName(app.getPackageName(), info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        throw new AssertionError(screen.getName() + " has no launcher entry");
    }

    /** Starts the screen through its launcher intent, shows it, and runs what it started. */
    public <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcherIntent(screen)).setup();
        settle();
        return controller;
    }

    /** The running service of that class, created on first use; bindService hands out its binder. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            // The player is bound with the screens' START and PLAY actions; the cache without one.
            Intent bind = new Intent(app, type);
            if (type == AudioService.class)
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                        controller.get().onBind(bind));
            else
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(app, type), controller.get().onBind(bind));
        }
        return (S) controller.get();
    }

    /** Delivers the intents started so far to their services, and runs the main looper, until both are done. */
    public void settle() {
        Intent intent;
        do {
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists bound intents with the started ones; binding starts nothing.
                if (bindIntents.contains(new Intent.FilterComparison(intent)))
                    continue;
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.get(intent.getComponent().getClassName()).withIntent(intent)
                        .startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Settles until the condition holds, for work on other threads (the managers, tasks, servers). */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        for (settle(); !condition.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The titles that the screen's list shows, row by row. */
    public static List<String> rowTitles(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    /** The file server over stubs/www on FILE_PORT, as the README starts it. */
    public void startFileServer() {
        startServer(FILE_PORT, "python3", "-m", "http.server", String.valueOf(FILE_PORT), "--directory", "stubs/www");
    }

    /** The stream stand-in on STREAM_PORT, streaming a remote file of stubs/www under the given title. */
    public void startStreamServer(String title) {
        startServer(STREAM_PORT, "python3", "stubs/shoutcast_server.py", String.valueOf(STREAM_PORT),
                "stubs/www/remote_tone.wav", title);
    }

    private void startServer(int port, String... command) {
        try {
            servers.add(new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("no server on port " + port);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    throw new AssertionError(interrupted);
                }
            }
        }
    }

    /** Stops the servers and destroys the services. */
    @Override
    public void close() {
        for (Process server : servers) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
    }
}
