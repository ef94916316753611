/*
 * Runs as a plain program that starts each launcher screen of the app under Robolectric and prints
 * what the screen lists. main runs the single test through JUnitCore, prints the trace of each
 * failure and exits with 0 or 1. The test starts a local file server and a stream server, asks the
 * package manager for the app's launcher activities, and loads each class by name, skipping any
 * that are absent. It starts each screen, waits until its list has rows, then prints the title and
 * one indented line per row.
 */
package com.pelralor.acc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: each launcher screen through its launcher intent, under Robolectric, with the
 * local servers that its tracks name; prints the title and the rows that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

    public static void main(String[] args) {
        // Set before runClasses so that the Robolectric runner sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartScreens.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startEachLauncherScreen() throws Exception {
        // try-with-resources closes the support object after the last screen, and also when a
        // screen fails.
        try (ScreenTestSupport support = new ScreenTestSupport()) {
            support.startFileServer();
            support.startStreamServer("Live tone");
            // setPackage limits the query to this app's launcher activities.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(support.app.getPackageName());
            for (ResolveInfo info : support.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                Class<? extends Activity> type;
                try {
                    // The manifest gives only a class name; the unchecked cast assumes it names an
                    // Activity.
                    type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
                } catch (ClassNotFoundException e) {
                    System.out.println(info.activityInfo.name + ": not in this build");
                    continue;
                }
                Activity screen = support.start(type).get();
                // Rows can fill in after start returns, so printing before this wait could show an
                // empty list.
                support.waitFor("the rows of " + type.getSimpleName(),
                        () -> !ScreenTestSupport.rowTitles(screen).isEmpty());
                System.out.println(screen.getTitle());
                for (String row : ScreenTestSupport.rowTitles(screen))
                    System.out.println("  " + row);
            }
        }
    }
}
