/*
 * Starts the app through Host and checks the window title and the three sound titles in list
 * order.
 */
package com.garvevik.laughing;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio71101Test {
    private final Host host = new Host();

    /**
     * Runs after each test, passed or failed, so no activity or service outlives it.
     */
    @After
    public void finish() {
        host.finish();
    }

    @Test
    public void startShowsTitleAndListsTheSounds() {
        Audio71101 activity = host.start();

        assertEquals("Laughing Soundboard", activity.getTitle().toString());
        assertEquals(Arrays.asList("Giggle", "Chuckle", "Roar"), host.rowTitles());
    }
}
