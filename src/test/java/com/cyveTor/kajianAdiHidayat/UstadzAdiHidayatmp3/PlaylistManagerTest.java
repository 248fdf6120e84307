/*
 * Runs each screen's playlist-manager IntentService, found by class name, through its LOAD, SAVE,
 * EXPAND and CANCEL jobs. A job runs by calling the manager's onHandleIntent by reflection on the
 * test thread. The main looper is then idled so the LocalBroadcastManager broadcasts it sent reach
 * receiver, which records them in order. Each manager keeps its current playlist in a static
 * member and exposes status through a static reader, both reached through call, so setUp clears
 * the playlist before every test. Feed downloads go to a loopback server through a replaced
 * default ProxySelector.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs of each playlist manager, started with its intents as a screen starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix with its trailing dot; class names, actions and extras are all built by
     * appending to it.
     */
    private static final String PKG = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.";
    /**
     * Extras use one PlaylistManager prefix for every manager, while actions and broadcasts use
     * each screen's own prefix.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Every test saves and loads this one file in the app's private files.
     */
    private static final String FILE = "Audio628609_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * A two-item RSS feed. Expanding the podcast shell with it yields three tracks, the two
     * episodes followed by an asset track, as the expansion tests assert.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://media.example.org:8000/audio/e1.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://media.example.org:8000/audio/e2.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";

    /** Each manager by its screen name, with the name of its stored-status reader. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The second value is needed because the managers name their static status reader
        // differently.
        return Arrays.asList(new Object[][] {
                {"Audio628602", "getStatus"}, {"Audio628604", "readStatus"},
                {"Audio628608", "getStatus"}, {"Audio628609", "getStoredStatus"},
                {"Audio628611", "getStatus"}, {"Audio628613", "readStatus"},
                {"Audioplayer_1610335361_065ab1ce90", "readStatus"}});
    }

    private final String statusReader;
    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<? extends IntentService> controller;
    private AudioService audioService;
    /**
     * Holds the service's playlist at the moment PLAYLIST_LOADED is delivered. This shows that the
     * load handed the service the new list before announcing it.
     */
    private Playlist heldByServiceAtLoaded;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // endsWith matches the broadcast under any screen's prefix. audioService stays null
            // until a test sets it, and nothing is captured while it is null.
            if (intent.getAction().endsWith("PLAYLIST_LOADED") && audioService != null) {
                heldByServiceAtLoaded = audioService.getPlaylist();
            }
        }
    };

    public PlaylistManagerTest(String screen, String statusReader) throws ClassNotFoundException {
        this.statusReader = statusReader;
        // Class.forName fails for a screen with no manager class, and asSubclass fails if that
        // class is not an IntentService.
        managerClass = Class.forName(PKG + screen + "_PlaylistManager").asSubclass(IntentService.class);
        prefix = PKG + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        // The cast makes null a single argument rather than a null varargs array, so call finds
        // the one-parameter setter. This clears any playlist an earlier test left behind.
        call("setCurrentPlaylist", (Playlist) null);
        // Only onCreate runs here; jobs skip onStartCommand and go straight to onHandleIntent.
        controller = Robolectric.buildService(managerClass, null).create();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // IntentFilter rejects an intent that carries any category the filter lacks, so this lets
        // broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void savesThePlaylistAndLoadsItBackForTheService() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        Playlist playlist = shell();
        call("setCurrentPlaylist", playlist);
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));

        assertBroadcast(0, "PLAYLIST_SAVED", null);
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // A running service that holds the original playlist lets the load show that it replaces
        // that list. The service is destroyed even if the job throws.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audioService = audio.get();
        audioService.setPlaylist(playlist);
        try {
            handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        } finally {
            audio.destroy();
        }

        assertBroadcast(1, "PLAYLIST_LOADED", null);
        assertEquals(FILE, broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(playlist.id, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current();
        // The loaded playlist must be a new object with the same content and the saved shuffle
        // mode. It must also be the one the service held when PLAYLIST_LOADED arrived.
        assertNotSame(playlist, loaded);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertSame(loaded, heldByServiceAtLoaded);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        long now = System.currentTimeMillis();
        // Saved 25 hours ago. With no MAX_AGE_MILLISECS extra, the test expects this file to be
        // too old, and nothing becomes current.
        saveWithTime(now - DAY - 3600000L);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(current());

        // A maximum age of 0 loads the same file, so 0 turns the age check off.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertBroadcast(1, "PLAYLIST_LOADED", null);

        // A save time one hour in the future is also rejected under a one-day limit.
        saveWithTime(now + 3600000L);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertBroadcast(2, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // This file name was never written, which gives NOT_FOUND.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "Audio628602_playlist.json"));
        assertBroadcast(3, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // Valid JSON that holds only a save time ends as ERROR_LOADING, and so does a file below
        // that is not JSON at all.
        Files.write(path(), new JSONObject().put("savedTime", now).toString()
                .getBytes(StandardCharsets.UTF_8));
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertBroadcast(4, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        Files.write(path(), "no playlist".getBytes(StandardCharsets.UTF_8));
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertBroadcast(5, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // An empty file name is reported with the ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertBroadcast(6, "ERROR", PlaylistStatus.ERROR_LOADING);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Seven loads ran, one broadcast each.
        assertEquals(7, broadcasts.size());
    }

    @Test
    public void expandsTheShellsFeedsAndSavesTheResult() throws Exception {
        Playlist shell = shell();
        call("setCurrentPlaylist", shell);
        // The feed is served only while the expansion runs, and the no-op hook lets the reply go
        // out at once.
        try (AutoCloseable feed = serveFeed(() -> { })) {
            handle(expandIntent());
        }

        // With SAVE_AFTER_EXPANDING, the expansion broadcasts PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, in that order.
        assertBroadcast(0, "PLAYLIST_EXPANDED", null);
        assertEquals(shell.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(1, "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertEquals(3, expanded.size());
        assertEquals("Episode 1", expanded.getItem(0).title);
        assertEquals(AudioItem.Type.URL, expanded.getItem(1).type);
        assertTrue(expanded.getItem(2).isAsset());
        // Everything except the tracks is carried over from the shell.
        assertEquals(shell.id, expanded.id);
        assertEquals(shell.folder, expanded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(shell.className, expanded.className);

        // Reading the saved file back shows that the saved copy holds the three tracks too.
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.open(context, FILE);
        assertEquals(3, reader.readPlaylist(context).size());
    }

    /**
     * A refresh, sent as the podcast screen sends it, hands a stopped service the expanded list
     * and leaves it all its tracks.
     */
    @Test
    public void anExpansionLeavesTheStoppedServiceItsTracks() throws Exception {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        try (AutoCloseable feed = serveFeed(() -> { })) {
            // First round: the stopped service holds the shell itself, and after expanding it must
            // hold the manager's new current playlist.
            call("setCurrentPlaylist", shell());
            audio.get().setPlaylist(current());
            handle(expandIntent());
            assertSame(current(), audio.get().getPlaylist());
            // Second round: the service holds an already expanded list while the manager starts
            // from a fresh empty shell. The expansion must still leave the service three tracks.
            audio.get().setPlaylist(current());
            call("setCurrentPlaylist", shell());
            handle(expandIntent());
            assertEquals(3, audio.get().getPlaylist().size());
        } finally {
            audio.destroy();
        }
    }

    @Test
    public void cancelWinsOverAFreshLoadAndALaterExpansion() throws Exception {
        saveWithTime(System.currentTimeMillis());
        // CANCEL goes through onStartCommand, the way the system delivers it while the worker is
        // busy. This records the cancel before the load runs.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));

        // The cancel wins even though the file is fresh, and nothing becomes current.
        assertBroadcast(0, "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(current());

        call("setCurrentPlaylist", shell());
        // The same cancel also stops a later expansion. Only two broadcasts arrive, so nothing was
        // saved.
        handle(expandIntent());
        assertBroadcast(1, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void cancelDuringTheExpansionWinsOverItsResult() throws Exception {
        Playlist shell = shell();
        call("setCurrentPlaylist", shell);
        // requested opens once the feed request reaches the server, and cancelled holds the reply
        // back until the cancel has been sent.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        try (AutoCloseable feed = serveFeed(() -> {
            requested.countDown();
            await(cancelled);
        })) {
            // The expansion runs on its own thread, as the manager's worker would, so the test
            // thread can cancel while the download waits.
            Thread worker = new Thread(() -> onHandleIntent(expandIntent()));
            worker.start();
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            controller.get().onStartCommand(intent("CANCEL"), 0, 1);
            cancelled.countDown();
            worker.join(5000);
            // The worker must end within five seconds once the reply is released.
            assertFalse(worker.isAlive());
        }
        // Broadcasts sent from the worker thread are delivered when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertBroadcast(0, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(shell.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(1, broadcasts.size());
        // The cancelled expansion leaves the same shell object current and writes no file.
        assertSame(shell, current());
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    /** An empty playlist as the podcast screen hands it over for expanding. */
    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio628609/playlist_4";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.className = PKG + "Audio628609";
        return builder.build();
    }

    private Intent intent(String action) {
        // The action carries the screen's prefix, and the intent targets the manager class
        // explicitly.
        return new Intent(prefix + "action." + action, null, context, managerClass);
    }

    private Intent expandIntent() {
        // The podcast screen's resource arrays supply the track files, titles, descriptions and
        // types. FILENAME together with SAVE_AFTER_EXPANDING names where the result is written.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio628609_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio628609_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio628609_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio628609_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the job as the manager's worker thread would. */
    private void onHandleIntent(Intent intent) {
        try {
            // getDeclaredMethod finds onHandleIntent only if the manager class declares it itself.
            // An exception from the job arrives wrapped in InvocationTargetException, which is a
            // ReflectiveOperationException, and fails the test as an AssertionError.
            Method method = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(controller.get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the job, then delivers its broadcasts. */
    private void handle(Intent intent) {
        onHandleIntent(intent);
        // Idling after the job delivers its broadcasts before any assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcast(int index, String broadcast, PlaylistStatus status) {
        Intent intent = broadcasts.get(index);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        // A null status skips this check, for broadcasts that carry none.
        if (status != null) {
            assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private Object call(String name, Object... args) throws Exception {
        // Picks the first declared method with a matching name and argument count and invokes it
        // statically. An exception it throws is unwrapped and rethrown.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private PlaylistStatus status() throws Exception {
        // Every listed reader is called with the application context as its one argument.
        return (PlaylistStatus) call(statusReader, context);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private Path path() {
        return context.getFileStreamPath(FILE).toPath();
    }

    /** Saves a playlist as the managers do, then gives the file another save time. */
    private void saveWithTime(long savedTime) throws Exception {
        // The playlist is written by the same loader the managers use. Only its savedTime field is
        // then rewritten, so the rest of the file stays as a manager would leave it.
        new Playlist.PlaylistLoader(shell()).write(context, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path()), StandardCharsets.UTF_8));
        Files.write(path(), json.put("savedTime", savedTime).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves FEED at the feed URL of the podcast arrays (media.example.org:8000/feed.xml): the
     * server listens on a free loopback port and, until closed, the default ProxySelector sends
     * every HTTP request to it. beforeReply runs on the server's thread as the request arrives.
     */
    private AutoCloseable serveFeed(Runnable beforeReply) throws IOException {
        byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
        LoopbackServer server = new LoopbackServer().handle("/feed.xml", exchange -> {
            beforeReply.run();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        URI address = URI.create(server.url("/"));
        // The proxy address is the loopback server's own host and port.
        SocketAddress proxy = new InetSocketAddress(address.getHost(), address.getPort());
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI is sent through the proxy, so the request for the feed URL arrives at
                // the loopback server and matches the /feed.xml handler.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        // The default ProxySelector is JVM-wide, so closing puts the previous one back before
        // stopping the server.
        return () -> {
            ProxySelector.setDefault(previous);
            server.close();
        };
    }

    private static void await(CountDownLatch latch) {
        try {
            // The wait times out after five seconds and its result is ignored. An interrupt is
            // kept as the thread's interrupt flag.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
