/*
 * Runs the launcher screen Audio628602 against the Device helper, which installs AudioService and
 * serves streams from MediaServer. setUp builds and resumes the activity, lets the device settle
 * and fetches the AudioService it runs; tearDown takes the activity down again. The tests tap rows
 * through play, which waits until the service reports playing. They then check the service's
 * playlist and duration, the seek bar, the row icons and the stream-statistics dialog.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs.Device;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/**
 * The launcher's live stream: it plays with no length until it is stopped, and its track info is
 * the stream server's listener statistics. And its rows once another screen has played.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    Device device;
    ActivityController<Audio628602> controller;
    Audio628602 screen;
    AudioService service;

    @Before
    public void setUp() throws Exception {
        device = Device.install(app, AudioService.class);
        controller = Robolectric.buildActivity(Audio628602.class).setup();
        screen = controller.get();
        device.idle();
        // The service is looked up only after the device is idled, once the screen's startup has
        // run.
        service = (AudioService) device.service(new Intent(app, AudioService.class));
    }

    /** Stops the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
     * must pass a position that is already on screen.
     */
    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row of the screen and waits until the service plays. */
    void play(Activity screen, int position) {
        row(screen, position).performClick();
        device.waitFor(service::isPlaying);
    }

    @Test
    public void playsItsLiveStreamUntilItIsPaused() {
        play(screen, 2);

        // Five minutes of main-looper time pass, and the service must still be playing, since a
        // live stream has no end to reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        device.idle();
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // The test expects a duration of -1 for the stream, and the seek bar then gets a maximum
        // of 0.
        assertEquals(-1, service.getDuration());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        screen.findViewById(R.id.pause).performClick();
        device.idle();
        assertTrue(service.isPaused());
    }

    /** Back from another screen that played, the launcher marks none of its rows as playing. */
    @Test
    public void marksNoRowOnceAnotherScreenPlays() {
        play(screen, 1);
        // The launcher is paused before the other screen starts and stopped only after it, in the
        // order of a real screen switch. The way back below follows the same order in reverse.
        controller.pause();
        ActivityController<Audio628604> other = Robolectric.buildActivity(Audio628604.class).setup();
        controller.stop();
        device.idle();
        play(other.get(), 0);
        // The playlist id shows that the service now holds the other screen's playlist.
        assertTrue(service.getPlaylist().id.startsWith("Audio628604"));
        other.pause();
        controller.restart().resume();
        other.stop().destroy();
        device.idle();

        assertEquals(app.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertNotEquals(View.VISIBLE, row(screen, 1).findViewById(android.R.id.icon).getVisibility());
    }

    @Test
    public void showsTheListenerStatsOfItsLiveStream() throws Exception {
        // Holding a connection to the /live stream open and reading one byte makes one listener.
        // That is why the statistics below expect 1 current and 1 peak listener. The connection
        // stays open until the dialog appears.
        try (InputStream listener = new URL(MediaServer.HOST + "/live").openStream()) {
            listener.read();
            int stream = 2;
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            row(screen, stream).createContextMenu(menu);
            // The context menu item is looked up by the id 2, the same number as the row.
            screen.onContextItemSelected(menu.findItem(stream));
            device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog text joins its lines with the platform line separator.
        String separator = System.getProperty("line.separator");
        assertEquals("Live Radio" + separator + separator + "Evening Lecture (live)",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(app.getString(R.string.metadata_status_online) + separator
                + app.getString(R.string.metadata_current_listeners, 1, 1) + separator
                + app.getString(R.string.metadata_peak_listeners, 1) + separator
                + app.getString(R.string.metadata_max_listeners, MediaServer.MAX_LISTENERS) + separator
                + app.getString(R.string.metadata_bitrate, device.mediaServer.bitrate),
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
    }
}
