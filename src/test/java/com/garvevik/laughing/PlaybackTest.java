/*
 * Checks playback through the activity's UI: list rows, player buttons, options menu items and
 * leaving the screen. Each action is followed by a settle, and the assertions read
 * SoundboardService's state. Host makes every sound last SOUND_MILLIS, so passing a little more
 * than that runs a sound to its end.
 */
package com.garvevik.laughing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Not final, because the restart test swaps in a new Host.
     */
    private Host host = new Host();
    private Audio71101 activity;
    private SoundboardService service;

    @After
    public void finish() {
        host.finish();
    }

    private void start() {
        activity = host.start();
        // SoundboardService already exists because Host creates it in its constructor.
        service = host.service(SoundboardService.class);
    }

    private void tap(int position) {
        host.row(position).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    @Test
    public void tappedRowPlaysItsSoundAndIsMarked() {
        start();
        tap(1);

        assertTrue(service.isPlaying());
        assertEquals("Chuckle", service.getCurrentItem().title);
        // Only the playing row takes the marked color; the other rows keep color 0.
        assertEquals(0xFFFFD54F, ((ColorDrawable) host.row(1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) host.row(0).getBackground()).getColor());
    }

    @Test
    public void playerButtonsAndStopItemActOnTheSound() {
        start();
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Giggle", service.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Chuckle", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Giggle", service.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping also works from the options menu item with the same id.
        tap(2);
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        start();
        tap(0);
        // Both leaving and pausing must stop playback, and each is checked from a fresh tap.
        host.controller.userLeaving();
        host.settle();
        assertTrue(service.isStopped());

        tap(0);
        host.controller.pause();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void finishedSoundFollowsTheRepeatMode() {
        start();
        tap(0);
        // Waits 100 ms past the end of the sound.
        host.pass(Host.SOUND_MILLIS + 100);
        assertTrue("OFF stops after the sound", service.isStopped());

        menu(R.id.repeat_mode_single);
        tap(0);
        host.pass(Host.SOUND_MILLIS + 100);
        assertTrue("ONE_TRACK plays it again", service.isPlaying());
        assertEquals(0, service.getTrackIndex());

        menu(R.id.repeat_mode_all);
        // Row 2 is the last of three, so ending it wraps back to index 0.
        tap(2);
        host.pass(Host.SOUND_MILLIS + 100);
        assertTrue("ALL_TRACKS wraps to the first", service.isPlaying());
        assertEquals(0, service.getTrackIndex());
    }

    @Test
    public void repeatButtonCyclesAndTheModeSurvivesARestart() {
        start();
        click(R.id.indicator_repeat);
        // Each press moves to the next mode: single, then all, then off.
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        host.finish();

        // A new Host and activity must still show the all mode checked, which proves the mode
        // outlived the restart.
        host = new Host();
        start();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundThatCannotBePlayedShowsTheError() throws IOException {
        // Asset file descriptors are named "asset@" plus their offset, so the failing source can
        // be named from roar.wav's offset before the player opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = host.app.getAssets().openFd("roar.wav").getStartOffset();
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offset), new IOException("broken"));
        start();
        tap(2);

        // Playback stays stopped, and the title line shows the failure for that sound.
        assertTrue(service.isStopped());
        assertEquals("Unable to play Roar", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
