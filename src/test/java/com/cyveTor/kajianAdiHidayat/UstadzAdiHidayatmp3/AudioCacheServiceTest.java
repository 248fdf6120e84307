/*
 * Tests the cache service by calling onStartCommand directly and then running by hand each service
 * it asked to start: one long-lived FileDownloader, and a fresh loader or saver for each intent.
 * Downloads are served over HTTP by a LoopbackServer. Every cache broadcast is recorded in order
 * in broadcasts, which received and states read back. Background work is awaited by polling while
 * idling the main looper, because broadcasts from other threads only arrive when that looper runs.
 * The static cacheMaps field is cleared after each test, and once mid-test, so no service sees
 * another's entries.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The cache jobs, run through AudioCacheService's intents and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name used here; each broadcast is matched as P +
     * "AudioCache.broadcast." + event.
     */
    private static final String P = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.";
    private static final String EXTRA = P + "extra.";
    /**
     * Name of the index file the tests switch to, save and load.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * 20000 bytes filled below with a varying pattern, so a byte-for-byte comparison catches a
     * truncated or shifted download.
     */
    private static final byte[] TRACK = new byte[20000];

    static {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) (i * 31);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; download clears it, and the other tests read all
     * of it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every service controller built here, so tearDown can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * A single FileDownloader reused for every start within a test, so all its intents reach one
     * instance, as with a running service.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * One increasing start id shared by every onStartCommand call here, so no two starts share an
     * id.
     */
    private int startId;
    private LoopbackServer server;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED",
                "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // An IntentFilter matches only when it holds every category the intent carries, so DEFAULT
        // lets through broadcasts that carry it; intents carrying no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        server = new LoopbackServer().serve("/ok.mp3", "audio/mpeg", TRACK)
                .serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // cacheMaps is static and outlives each service, so clearing it keeps this test's entries
        // out of the next test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        server.close();
    }

    private AudioCacheService service() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /**
     * Merges the extras into an explicit intent for the service, calls onStartCommand with a new
     * start id, and then runs whatever services that start queued.
     */
    private void start(AudioCacheService service, String action, Intent extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        service.onStartCommand(intent.putExtras(extras), 0, ++startId);
        runStartedServices();
    }

    /**
     * A bare Intent used only as a carrier of one extra, with the EXTRA prefix added to its name.
     */
    private Intent extra(String name, String value) {
        return new Intent().putExtra(EXTRA + name, value);
    }

    /** Runs each service the code started in the service it names, as Android would. */
    private void runStartedServices() {
        // Drains Robolectric's queue of started services; services queued while one runs are
        // picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                    services.add(downloader);
                }
                downloader.get().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // Loader and saver are created for each intent, and onHandleIntent runs
                // synchronously on this thread, so their work is finished before the loop goes on.
                ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class).create();
                loader.get().onHandleIntent(intent);
                loader.destroy();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
                saver.get().onHandleIntent(intent);
                saver.destroy();
            } else {
                // Any other started service fails the test.
                fail("started " + name);
            }
            // Delivers what the handled intent posted to the main looper, such as broadcasts,
            // before the next queued start is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Downloads the track as a DOWNLOAD intent asks, then runs the saver started once it is done. */
    private void download(AudioCacheService service, String uri) throws InterruptedException {
        // Cleared so that received and states see only this download's broadcasts.
        broadcasts.clear();
        start(service, "DOWNLOAD", extra("FROM_URI", uri));
        // The transfer runs on another thread; a DOWNLOADED broadcast shows that it ended.
        await(() -> received("DOWNLOADED") != null);
        // Runs the saver the service queued once the download ended.
        runStartedServices();
    }

    /** Serves the first 1000 bytes of the track at once, and the rest once release is counted down. */
    private void serveHeld(String path, CountDownLatch release) {
        server.handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Status 200 with no fixed body length, so the body can be sent in parts.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                // Flushed so the client receives these bytes, and the temporary file grows, while
                // the rest waits on the latch.
                out.flush();
                await(release);
                out.write(TRACK);
            }
        });
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most 10 seconds, so a latch that is never counted down only delays the
            // handler.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about 10 seconds, and idles the main looper every
        // round so broadcasts posted from background threads reach the recorder.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the condition once more, so one that never held fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    private Intent received(String event) {
        // Each match overwrites the previous one, so this returns the last matching broadcast, or
        // null when none matched.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) {
                found = intent;
            }
        }
        return found;
    }

    /** The states the service reported for the URI, repeats dropped. */
    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String state = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps only STATUS broadcasts whose FILE is this URI, and skips a state equal to the
            // one kept last: QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED gives three entries,
            // while a state repeated after a different one is kept.
            if (state != null && uri.equals(intent.getStringExtra(EXTRA + "FILE"))
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }

    private static String describe(CacheItem item) {
        // Joins the entry's fields into one string, so entries from different maps can be compared
        // with one assertEquals.
        return item.key + " " + item.state + " " + item.cached + " " + item.fileName + " " + item.downloadPath + " " + item.bytes;
    }

    /**
     * A full download: the states run QUEUED, DOWNLOADING, DOWNLOADED, the bytes land whole in the
     * cache folder, the temporary download path is gone, and the saved index holds the same entry
     * as memory.
     */
    @Test
    public void downloadsATrackIntoTheCacheFolderAndSavesTheIndex() throws Exception {
        AudioCacheService service = service();
        service.setCurrentFile(INDEX);
        // Runs what setCurrentFile queued, so the switch is finished before the download starts.
        runStartedServices();
        String uri = server.url("/ok.mp3");

        download(service, uri);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        File file = new File(service.getCachedFilePath(uri));
        assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertFalse(new File(service.getDownloadPath(uri)).exists());
        assertTrue(service.isCached(uri));
        // Reloads INDEX from storage, which the saver run by download wrote.
        assertEquals(describe(service.getCacheItem(uri)), describe(AudioCacheLoader.load(app, INDEX).getItem(uri)));
        assertEquals(INDEX, received("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    /** A request answered from the cache leaves the foreground, and the save, to the next download. */
    @Test
    public void anAlreadyCachedRequestStartsNoForegroundRequest() throws Exception {
        AudioCacheService service = service();
        service.setCurrentFile(INDEX);
        runStartedServices();
        String uri = server.url("/ok.mp3");
        download(service, uri);

        start(service, "DOWNLOAD", extra("FROM_URI", uri));
        await(() -> received("ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(service).isForegroundStopped());
        String next = server.serve("/next.mp3", "audio/mpeg", TRACK).url("/next.mp3");
        download(service, next);
        // The second download still ends without a foreground request, and its saver still writes
        // the new track into the index.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheLoader.load(app, INDEX).isCached(next));
    }

    /** Tracks downloaded before the first switch join the loaded index's entries and are saved with them. */
    @Test
    public void theFirstSwitchMergesWhatWasDownloadedBeforeIt() throws Exception {
        String old = "http://media.example.org:8000/audio/e1.ogg";
        // Writes an index with one STOPPED entry of 99 bytes before any service exists.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.setBytesState(old, 99, CacheState.STOPPED);
        AudioCacheSaver.save(app, INDEX, saved);
        AudioCacheService service = service();
        String uri = server.url("/ok.mp3");
        // Downloaded while no current file is set.
        download(service, uri);

        // The switch loads INDEX and must keep the track downloaded before it.
        service.setCurrentFile(INDEX);
        runStartedServices();
        start(service, "SAVE_CACHE", extra("FILENAME", ""));
        assertTrue(service.isCached(uri));
        // The saved byte count of 99 shows that the loaded entry survived the merge, in memory and
        // then in the index saved again.
        assertEquals(99, service.getCacheItem(old).bytes);
        assertTrue(AudioCacheLoader.load(app, INDEX).isCached(uri));
        assertEquals(99, AudioCacheLoader.load(app, INDEX).getItem(old).bytes);
    }

    @Test
    public void downloadWithAutoplayFiresItsIntentOnceTheTrackIsCached() throws Exception {
        AudioCacheService service = service();
        String uri = server.url("/ok.mp3");
        // The shadow application records this broadcast when it is sent, which is what the wait
        // below polls for.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent(P + "test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        start(service, "DOWNLOAD", extra("FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // getBroadcastIntents holds broadcasts sent through the application, not the local ones
        // the recorder hears.
        await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());

        assertEquals(P + "test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(service.isCached(uri));
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesItsTemporaryFile() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The server holds back after 1000 bytes, so the download stays DOWNLOADING until the
        // latch opens.
        serveHeld("/slow.mp3", release);
        AudioCacheService service = service();
        String uri = server.url("/slow.mp3");
        start(service, "DOWNLOAD", extra("FROM_URI", uri));
        File temp = new File(service.getDownloadPath(uri));
        // Waits until the temporary file has data, so the cancel hits a transfer in progress.
        await(() -> temp.length() > 0 && service.getCacheItem(uri).state == CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // Runs any service the cancel started.
        runStartedServices();
        // Lets the server finish the response, so the download blocked on it can end.
        release.countDown();
        await(() -> service.getCacheItem(uri).state == CacheState.CANCELLED);

        // The temporary file is removed on its own schedule, so it gets its own wait after the
        // state changes.
        await(() -> !temp.exists());
        assertFalse(new File(service.getCachedFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    /** A download that fails or is cancelled after a switch to a file without it still leaves the foreground. */
    @Test
    public void aDownloadEndingAfterASwitchOfCacheFileGivesBackItsForegroundRequest() throws Exception {
        CountDownLatch fail = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        // Blocks until the fail latch opens, then answers 404 with no body.
        server.handle("/held.mp3", exchange -> {
            await(fail);
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        serveHeld("/slow.mp3", finish);
        AudioCacheService service = service();
        service.setCurrentFile(INDEX);
        runStartedServices();
        String failing = server.url("/held.mp3");
        start(service, "DOWNLOAD", extra("FROM_URI", failing));
        // Waits until the download is pending, so the switch below happens mid-download.
        await(() -> service.isPendingDownload(failing));
        // The current file now has no entry for the pending track.
        service.setCurrentFile("other.dat");
        runStartedServices();
        fail.countDown();
        // The foreground request must still be released when the failure arrives after the switch.
        await(() -> shadowOf(service).isForegroundStopped());
        assertFalse(service.isPendingDownload(failing));

        String cancelled = server.url("/slow.mp3");
        start(service, "DOWNLOAD", extra("FROM_URI", cancelled));
        await(() -> service.isPendingDownload(cancelled));
        // Cancelled and then switched back before the held response ends.
        service.cancelDownload(cancelled);
        service.setCurrentFile(INDEX);
        runStartedServices();
        // Releases the held response so the cancelled download can end.
        finish.countDown();
        await(() -> shadowOf(service).isForegroundStopped());
        assertFalse(service.isPendingDownload(cancelled));
    }

    /**
     * The server answers /page as text/html, a content type the downloader refuses.
     */
    @Test
    public void refusedContentTypeEndsTheDownloadInError() throws Exception {
        AudioCacheService service = service();
        String uri = server.url("/page");

        start(service, "DOWNLOAD", extra("FROM_URI", uri));
        await(() -> received("ERROR") != null);

        // The failed download still passes through DOWNLOADING before ERROR.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), states(uri));
        // The error message names the refused content type.
        assertTrue(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, received("ERROR").getStringExtra(EXTRA + "FILE"));
        assertFalse(new File(service.getCachedFilePath(uri)).exists());
        assertFalse(new File(service.getDownloadPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = service();
        String uri = server.url("/ok.mp3");
        // Marks the entry without downloading it; the file is then written at its cached path by
        // hand.
        service.setItemFlag(uri, true);
        File file = new File(service.getCachedFilePath(uri));
        // mkdirs returns true only if it created the folder, so the cache folder must not exist
        // yet at this point.
        assertTrue(file.getParentFile().mkdirs());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(TRACK);
        }

        start(service, "DELETE", extra("FROM_URI", uri));
        await(() -> received("DELETED") != null);

        assertFalse(file.exists());
        assertEquals(uri, received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(uri));
        // After the delete the entry remains, back in READY.
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void savedIndexLoadsTheSameEntriesInANewService() throws Exception {
        AudioCacheService first = service();
        String played = "http://media.example.org:8000/audio/e1.ogg";
        // An entry with 4321 bytes in PAUSED state, set directly.
        first.setItemBytesState(played, 4321, CacheState.PAUSED);
        first.setItemFlag(played, true);
        String failed = server.url("/missing.mp3");
        // /missing.mp3 is not served, and the wait below expects this download to end in ERROR.
        first.enqueueDownload(failed);
        runStartedServices();
        await(() -> first.getCacheItem(failed).state == CacheState.ERROR);

        start(first, "SAVE_CACHE", extra("FILENAME", INDEX));
        assertNotNull(received("SAVED"));
        // Clears the in-memory maps, so the second service can only get these entries by loading
        // the saved index.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService second = service();
        // LOAD_CACHE comes before setCurrentFile, so the switch uses the loaded map.
        start(second, "LOAD_CACHE", extra("FILENAME", INDEX));
        second.setCurrentFile(INDEX);

        for (String uri : new String[] {played, failed}) {
            assertEquals(describe(first.getCacheItem(uri)), describe(second.getCacheItem(uri)));
        }
        assertEquals(4321, second.getCacheItem(played).bytes);
        // The failed entry keeps a download path ending in .part through save and load.
        assertTrue(second.getDownloadPath(failed).endsWith(".part"));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldScreenIndexAndDeletesIt() throws Exception {
        String old = "Audio628602_cache.dat";
        String oldUri = "http://media.example.org:8000/audio/e1.ogg";
        // An index under an older screen's file name, holding one STOPPED entry of 99 bytes.
        AudioCacheMap oldMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        oldMap.setBytesState(oldUri, 99, CacheState.STOPPED);
        AudioCacheSaver.save(app, old, oldMap);
        AudioCacheService service = service();
        service.setCurrentFile(INDEX);
        runStartedServices();
        String newUri = "http://media.example.org:8000/audio/e2.ogg";
        // An entry that exists only in the current map, which the merge must keep.
        service.setItemState(newUri, CacheState.READY);

        // Queues a loader for the old index; the file is deleted after its entries are merged.
        service.mergeAndDelete(old);
        runStartedServices();
        await(() -> !app.getFileStreamPath(old).exists());

        assertEquals(old, received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheState.STOPPED, service.getCacheItem(oldUri).state);
        assertEquals(99, service.getCacheItem(oldUri).bytes);
        assertEquals(CacheState.READY, service.getCacheItem(newUri).state);
        // With the old file gone, a second merge starts no service.
        service.mergeAndDelete(old);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
