package com.pelralor.acc;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio453991Test {

    private ScreenTestSupport support;
    private Audio453991 screen;

    @Before
    public void setUp() {
        support = new ScreenTestSupport();
        support.startFileServer();
        screen = support.start(Audio453991.class).get();
        support.waitFor("the expanded list", () -> ScreenTestSupport.rowTitles(screen).size() > 4);
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void showsItsTitleAndPlaylistFromTheLauncher() {
        assertEquals("Audio 453991", screen.getTitle().toString());
        assertEquals(Arrays.asList("Asset tone 1", "Asset tone 2", "Remote tone", "Live stream", "Playlist tone 1",
                "Playlist tone 2"), ScreenTestSupport.rowTitles(screen));
    }
}
