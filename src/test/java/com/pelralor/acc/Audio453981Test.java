package com.pelralor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Audio453981's jobs, each through the screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio453981Test {

    ScreenTestSupport support;
    ActivityController<? extends Audio453981> controller;
    Audio453981 screen;
    AudioService player;

    @Before
    public void setUp() {
        support = new ScreenTestSupport();
        support.startFileServer();
        player = support.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Its receivers would outlive the test in the shared LocalBroadcastManager.
        if (controller != null)
            controller.pause().stop().destroy();
        support.close();
    }

    /** Starts the screen from the launcher and waits until it shows its expanded list. */
    void start(Class<? extends Audio453981> type) {
        controller = support.start(type);
        screen = controller.get();
        support.waitFor("the expanded list", () -> ScreenTestSupport.rowTitles(screen).size() > 4);
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        support.settle();
    }

    void tapRow(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ScreenTestSupport.rowTitles(screen);
        list.getChildAt(row).performClick();
        support.settle();
    }

    @Test
    public void showsItsTitleAndPlaylistFromTheLauncher() {
        start(Audio453981.class);
        assertEquals("Audio 453981", screen.getTitle().toString());
        assertEquals(Arrays.asList("Asset tone 1", "Asset tone 2", "Remote tone", "Live stream", "Playlist tone 1",
                "Playlist tone 2"), ScreenTestSupport.rowTitles(screen));
    }

    @Test
    public void aTapOnARowPlaysItsTrack() {
        start(Audio453981.class);
        tapRow(2);
        assertTrue(player.isPlaying());
        assertEquals("Remote tone", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
