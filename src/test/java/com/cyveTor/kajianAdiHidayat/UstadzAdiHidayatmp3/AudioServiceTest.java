/*
 * Drives AudioService through onStartCommand and its public methods, with Robolectric's
 * ShadowMediaPlayer giving every source a 3000 ms duration and no preparation delay. Each state,
 * position and error broadcast is reduced to one string in events, so tests assert the exact
 * sequence. The playlist is built from the Audio628602 resource arrays and set before each test.
 * Playback time advances only when the main looper is idled, which is also when broadcasts arrive.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Duration reported for every source; the completion test idles 100 ms past it.
     */
    private static final int TRACK_MILLIS = 3000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String state = intent.getStringExtra(AudioService.EXTRA_STATE);
            String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            // Turns each broadcast into one string: its state, otherwise "ERROR " plus the
            // message, otherwise "POSITION " plus the seek extra, or -1 when that extra is
            // missing.
            events.add(state != null ? state : message != null ? "ERROR " + message
                    : "POSITION " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        }
    };
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay: each track is 3000 ms long and
        // prepares at once, so Preparing is followed by Playing within one idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio628602/playlist_1";
        playlist = builder.fromResources(context, R.array.Audio628602_track_files,
                R.array.Audio628602_track_titles, R.array.Audio628602_track_descriptions,
                R.array.Audio628602_track_types).build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // Integer.MIN_VALUE means no index extra is sent.
        if (index != Integer.MIN_VALUE) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs posted work, so the broadcasts land in events before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    @Test
    public void playsAnAssetTrackByIntent() {
        // Track 0 is read from assets, so the service reports that it is not streaming.
        play(0);

        assertEquals(List.of("Preparing", "Playing"), events);
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Opening Lecture", service.getNowPlayingText());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pausesResumesAndStops() {
        // Track 1 streams, unlike asset track 0.
        play(1);
        assertTrue(service.isStreaming());
        // Advances the shadow clock 1000 ms while playing, so the paused position is at least
        // 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 1000);

        // Index -1 resumes the paused track in place: the position stays within 500 ms of where it
        // paused.
        play(-1);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= pausedAt && service.getCurrentPosition() < pausedAt + 500);

        send(service.getStopAction(), Integer.MIN_VALUE);
        assertTrue(service.isStopped());
        // A stopped service reports -1 for both position and duration.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), events);
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), Integer.MIN_VALUE);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Opening Lecture", service.getNowPlayingText());
    }

    @Test
    public void seekingReportsTheNewPosition() {
        play(0);
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 2500);
        // The prefix "POSITION 20" means the last broadcast position is between 2000 and 2099 ms.
        assertTrue(events.get(events.size() - 1).startsWith("POSITION 20"));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // Idling 100 ms past the end lets completion fire; ONE_TRACK restarts index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS moves on from index 2 to 0, wrapping round the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat off, completion stops on the same index, and the playlist records Stopped.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void aFailingSourceStopsBeforeReportingTheError() {
        // Makes setting track 1's source throw, so preparation fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("refused"));
        play(1);

        assertTrue(service.isStopped());
        // Exactly three events: Stopped comes before the error, and nothing follows it.
        assertEquals(3, events.size());
        assertEquals("Preparing", events.get(0));
        assertEquals("Stopped", events.get(1));
        assertTrue(events.get(2).startsWith("ERROR") && events.get(2).contains("refused"));
    }

    @Test
    public void playsATrackOfAPlaylistHandedOverAfterLoading() throws Exception {
        // With no playlist set, the play intent must get one loaded first.
        service.setPlaylist(null);
        Intent load = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.action.LOAD")
                .setClassName(context, "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602_PlaylistManager");
        // The play intent carries the playlist id it wants and a PendingIntent that starts the
        // LOAD service.
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(intent, 0, 1);
        // The service sends the load intent and stays stopped until a playlist arrives.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = new Playlist.PlaylistBuilder(context).build();
        loaded.id = "Audio628604/playlist_2";
        // A playlist with another id is ignored.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        // The playlist with the requested id is adopted, and its requested track 1 plays.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertNotSame(loaded, service.getPlaylist());
    }
}
