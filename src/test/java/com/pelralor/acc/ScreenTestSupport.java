package com.pelralor.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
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
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Intent> delivered = new ArrayList<>();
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
        screens.add(controller);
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
                delivered.add(intent);
                services.get(intent.getComponent().getClassName()).withIntent(intent)
                        .startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** The intents that were delivered to the started service of that class, in order. */
    public List<Intent> startedIntents(Class<? extends Service> type) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : delivered) {
            if (intent.getComponent().getClassName().equals(type.getName()))
                intents.add(intent);
        }
        return intents;
    }

    /** Settles until the condition holds, for work on other threads (the managers, tasks, servers). */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        for (settle(); !condition.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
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

    /** The view of the row at position, laid out as the screen shows it. */
    public static View row(Activity screen, int position) {
        rowTitles(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at position. */
    public void clickRow(Activity screen, int position) {
        row(screen, position).performClick();
        settle();
    }

    /** Taps a view of the screen, such as a music control. */
    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** The screen's options menu, in its toolbar, prepared as it is when it opens. */
    public static Menu optionsMenu(Activity screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps an entry of the options menu or of one of its submenus. */
    public void clickMenuItem(Activity screen, int id) {
        optionsMenu(screen).performIdentifierAction(id, 0);
        settle();
    }

    /** The context menu that a long press on the row at position opens. */
    public static ContextMenu contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /** The entry with that label in the row's context menu. */
    private static MenuItem contextMenuItem(Activity screen, int position, int labelRes) {
        ContextMenu menu = contextMenu(screen, position);
        String label = screen.getString(labelRes);
        for (int i = 0; i < menu.size(); i++) {
            if (label.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        }
        throw new AssertionError("no context menu entry " + label + " on row " + position);
    }

    /** Picks the entry with that label in the row's context menu, leaving what it starts unrun. */
    public static void selectContextMenuItem(Activity screen, int position, int labelRes) {
        screen.onContextItemSelected(contextMenuItem(screen, position, labelRes));
    }

    /** Opens the row's context menu and taps the entry with that label. */
    public void clickContextMenuItem(Activity screen, int position, int labelRes) {
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextMenuItem(screen, position, labelRes));
        settle();
    }

    /** Waits until the screen shows its track-info dialog, and returns the dialog. */
    public Dialog trackInfoDialog() {
        waitFor("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Sets this app's write-settings grant (an AppOpsManager mode), as the system settings screen would. */
    public void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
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

    /**
     * Starts the server and waits until it serves. While another run's server holds the port,
     * this waits for the port, and uses that server (it serves the same stubs) after a minute.
     */
    private void startServer(int port, String... command) {
        long end = System.currentTimeMillis() + 60000;
        while (serves(port) && System.currentTimeMillis() < end)
            sleep(500);
        if (serves(port))
            return;
        Process server;
        try {
            server = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        servers.add(server);
        while (!serves(port)) {
            if (!server.isAlive())
                throw new AssertionError("the server for port " + port + " stopped");
            sleep(50);
        }
    }

    /** Stops the servers that this started. */
    public void stopServers() {
        for (Process server : servers) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        servers.clear();
    }

    private static boolean serves(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Closes the screens that are still open, stops the servers and destroys the services. (A
     * screen left open would stay registered with LocalBroadcastManager, which outlives a test.)
     */
    @Override
    public void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        stopServers();
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
    }
}
