package com.pelralor.acc;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio453985Test {

    private ScreenTestSupport support;
    private Audio453985 screen;

    @Before
    public void setUp() {
        support = new ScreenTestSupport();
        support.startFileServer();
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void showsItsTitleAndPlaylistFromTheLauncher() {
        screen = support.start(Audio453985.class).get();
        support.waitFor("the expanded list", () -> ScreenTestSupport.rowTitles(screen).size() > 4);
        assertEquals("Audio 453985", screen.getTitle().toString());
        assertEquals(Arrays.asList("Asset tone 1", "Asset tone 2", "Remote tone", "Live stream", "Playlist tone 1",
                "Playlist tone 2"), ScreenTestSupport.rowTitles(screen));
    }
}
