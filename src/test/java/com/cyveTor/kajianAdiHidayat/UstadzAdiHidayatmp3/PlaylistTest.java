package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Podcast</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://media.example.org:8000/audio/e1.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://media.example.org:8000/audio/e2.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist screenPlaylist(String name, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = name;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.className = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602";
        return builder.fromResources(context, files, titles, descriptions, types).build();
    }

    private Playlist launcherPlaylist() {
        return screenPlaylist("Audio628602/playlist_1", R.array.Audio628602_track_files,
                R.array.Audio628602_track_titles, R.array.Audio628602_track_descriptions,
                R.array.Audio628602_track_types);
    }

    private Playlist.PlaylistExpander podcastExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio628609/playlist_4", "Podcast");
        expander.folder = "Audio628609/playlist_4";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return expander;
    }

    @Test
    public void buildsEachKindOfEntryFromTheScreensResourceArrays() {
        Playlist playlist = launcherPlaylist();

        assertEquals(3, playlist.size());
        assertEquals("Audio628602/playlist_1", playlist.id);
        assertEquals("Audio628602/playlist_1", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0);
        assertEquals("lecture-01.ogg", asset.uri);
        assertEquals("Opening Lecture", asset.title);
        assertTrue(asset.isAsset());
        assertFalse(asset.isCacheable() || asset.hasPublicUri() || asset.type.isLiveStream());
        AudioItem url = playlist.getItem(1);
        assertTrue(url.isCacheable() && url.hasPublicUri());
        assertFalse(url.isAsset() || url.type.isLiveStream());
        AudioItem stream = playlist.getItem(2);
        assertTrue(stream.type.isLiveStream());
        assertFalse(stream.isCacheable() || stream.isAsset());
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUri(-1));
        assertEquals(1, playlist.indexOfUri(url.uri));
        assertEquals(-1, playlist.indexOfUri("elsewhere.ogg"));

        Playlist podcast = screenPlaylist("Audio628609/playlist_4", R.array.Audio628609_track_files,
                R.array.Audio628609_track_titles, R.array.Audio628609_track_descriptions,
                R.array.Audio628609_track_types);
        assertEquals(AudioItem.Type.FEED, podcast.getItem(0).type);
        assertFalse(Playlist.isExpandable(context, R.array.Audio628602_track_types,
                R.array.Audio628602_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio628609_track_types,
                R.array.Audio628609_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist playlist = launcherPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndVisitsEachTrackOnce() {
        Playlist playlist = launcherPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
        assertFalse(playlist.previous() && playlist.previous() && playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void comparesPlaylistsByIdInstanceAndShuffleOrder() {
        Playlist playlist = launcherPlaylist();
        Playlist rebuilt = launcherPlaylist();
        Playlist.prepare();

        assertTrue(playlist.isSameAs(rebuilt));
        assertFalse(playlist.isIdentical(rebuilt));
        assertFalse(playlist.sharesShuffleWith(rebuilt));
        assertTrue(playlist.isIdentical(playlist) && playlist.sharesShuffleWith(playlist));
        assertFalse(playlist.isSameAs(null) || playlist.isIdentical(null));
        rebuilt.id = "Audio628604/playlist_2";
        assertFalse(playlist.isSameAs(rebuilt));

        AudioItem item = playlist.getItem(1);
        AudioItem copy = new AudioItem(item.uri, item.title, null, AudioItem.Type.URL);
        assertTrue(AudioItem.areSameTrack(item, copy));
        assertEquals(1, playlist.indexOf(copy));
        copy.title = "Another title";
        assertFalse(item.isSameTrack(copy));
        assertFalse(AudioItem.areSameTrack(null, item) || item.isSameTrack(null));
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = launcherPlaylist().getItem(2);
        item.artist = "Lecture Series";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertNotSame(item, copy);
        assertTrue(copy.isSameTrack(item));
        assertEquals(item.description, copy.description);
        assertEquals("Lecture Series", copy.artist);
        assertNull(copy.album);
        assertEquals("2020", copy.year);
        assertTrue(copy.type.isLiveStream());
    }

    @Test
    public void loaderWritesAndReadsBackWithTheSaveTime() throws Exception {
        Playlist playlist = launcherPlaylist();
        playlist.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.write(context, "Audio628602_playlist.json");
        assertFalse(writer.isRunning() || writer.hasFailed());

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        assertTrue(reader.isPending());
        reader.open(context, "Audio628602_playlist.json");
        Playlist read = reader.readPlaylist(context);

        assertFalse(reader.isCancelled() || reader.hasFailed());
        assertTrue(reader.timestamp >= before && reader.timestamp <= System.currentTimeMillis());
        assertTrue(read.isSameAs(playlist));
        assertEquals(playlist.folder, read.folder);
        assertEquals(playlist.className, read.className);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(3, read.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(read.getItem(i).isSameTrack(playlist.getItem(i)));
            assertEquals(playlist.getItem(i).type, read.getItem(i).type);
        }
    }

    @Test
    public void loaderReportsAMissingFileAndFailsOnForeignContent() throws Exception {
        try {
            new Playlist.PlaylistLoader().open(context, "Audio628609_playlist.json");
            fail("a missing file must throw");
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("Audio628609_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "Audio628609_playlist.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void expanderTurnsFeedItemsIntoUrlTracks() throws Exception {
        try (LoopbackServer server = new LoopbackServer()
                .serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8))) {
            Playlist.PlaylistExpander expander = podcastExpander();
            assertTrue(expander.isPending());
            Playlist expanded = expander.addTracks(
                    new String[] {server.url("/feed.xml"), "podcast-intro.ogg"},
                    new String[] {"Podcast Episodes", "Podcast Introduction"},
                    new String[] {"", "About"}, new String[] {"feed", "asset"}).build();

            assertFalse(expander.isPending() || expander.isRunning() || expander.isCancelled());
            assertEquals("Audio628609/playlist_4", expanded.id);
            assertEquals("Audio628609/playlist_4", expanded.folder);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals(3, expanded.size());
            AudioItem first = expanded.getItem(0);
            assertEquals("Episode 1", first.title);
            assertEquals("First", first.description);
            assertEquals("http://media.example.org:8000/audio/e1.ogg", first.uri);
            assertEquals(AudioItem.Type.URL, first.type);
            assertEquals("Episode 2", expanded.getItem(1).title);
            assertTrue(expanded.getItem(2).isAsset());

            Playlist.PlaylistExpander missing = podcastExpander();
            assertNull(missing.addTracks(new String[] {server.url("/none.xml")}, new String[] {"x"},
                    new String[] {""}, new String[] {"feed"}).build());
        }
    }

    @Test
    public void cancellingStopsARunningExpansion() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        int half = FEED.indexOf("<item>", FEED.indexOf("</item>"));
        try (LoopbackServer server = new LoopbackServer().handle("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(FEED.substring(0, half).getBytes(StandardCharsets.UTF_8));
            out.flush();
            requested.countDown();
            try {
                cancelled.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(FEED.substring(half).getBytes(StandardCharsets.UTF_8));
            out.close();
        })) {
            Playlist.PlaylistExpander expander = podcastExpander();
            Thread worker = new Thread(() -> expander.addTracks(new String[] {server.url("/feed.xml")},
                    new String[] {"Podcast"}, new String[] {""}, new String[] {"feed"}));
            worker.start();
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            assertTrue(expander.isRunning());
            expander.cancel();
            cancelled.countDown();
            worker.join(5000);

            assertTrue(expander.isCancelled());
            assertFalse(expander.isRunning());
            assertNull(expander.build());
        }
    }
}
