/*
 * Tests Playlist and AudioItem under Robolectric, building each playlist from a screen's resource
 * arrays through PlaylistBuilder. From there it checks what each kind of item reports, how the
 * current index moves under each repeat and shuffle mode, how playlists and items compare, and
 * that an item survives a parcel. Every test builds its own playlist from the helpers, so no
 * playlist state carries over between tests. The last two tests feed the loader and the expander
 * input they cannot read and expect a failure rather than an exception.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist from four parallel arrays (files, titles, descriptions, types) that share
     * one index. Name, repeat mode and class name are set on the builder before fromResources and
     * build are called.
     */
    private Playlist screenPlaylist(String name, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = name;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.className = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602";
        return builder.fromResources(context, files, titles, descriptions, types).build();
    }

    /**
     * The launcher screen's arrays; the tests below expect exactly three entries here: an asset, a
     * url and a live stream, in that order.
     */
    private Playlist launcherPlaylist() {
        return screenPlaylist("Audio628602/playlist_1", R.array.Audio628602_track_files,
                R.array.Audio628602_track_titles, R.array.Audio628602_track_descriptions,
                R.array.Audio628602_track_types);
    }

    /**
     * An expander for the podcast screen's folder with shuffle on; only the feed failure test uses
     * it.
     */
    private Playlist.PlaylistExpander podcastExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio628609/playlist_4", "Podcast");
        expander.folder = "Audio628609/playlist_4";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return expander;
    }

    @Test
    public void buildsEachKindOfEntryFromTheScreensResourceArrays() {
        Playlist playlist = launcherPlaylist();

        // The builder's name becomes both id and folder; before any track is picked the index is
        // -1 and the state is Stopped.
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
        // A bundled asset is expected to be neither cacheable, public nor live.
        assertFalse(asset.isCacheable() || asset.hasPublicUri() || asset.type.isLiveStream());
        AudioItem url = playlist.getItem(1);
        assertTrue(url.isCacheable() && url.hasPublicUri());
        assertFalse(url.isAsset() || url.type.isLiveStream());
        AudioItem stream = playlist.getItem(2);
        assertTrue(stream.type.isLiveStream());
        assertFalse(stream.isCacheable() || stream.isAsset());
        // An index past either end gives null rather than throwing.
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUri(-1));
        // indexOfUri matches on the uri string; an unknown uri gives -1.
        assertEquals(1, playlist.indexOfUri(url.uri));
        assertEquals(-1, playlist.indexOfUri("elsewhere.ogg"));

        Playlist podcast = screenPlaylist("Audio628609/playlist_4", R.array.Audio628609_track_files,
                R.array.Audio628609_track_titles, R.array.Audio628609_track_descriptions,
                R.array.Audio628609_track_types);
        // The podcast arrays start with a feed entry and count as expandable; the launcher's
        // arrays have no feed and do not.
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
        // From -1 a manual advance lands on 0; with repeat OFF, previous at 0 returns false and
        // stays put.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last index with repeat OFF a finished track does not wrap: advance returns false
        // and the index stays 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 to 0 on advance, 0 back to 2 on previous.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track when it completes (2 stays 2), but a manual advance
        // still moves on, wrapping 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndVisitsEachTrackOnce() {
        Playlist playlist = launcherPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // The current index is set before shuffle() because the shuffled order is expected to
        // begin at that track.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        // With repeat OFF, advance returns false after the last track of the order; Set.add
        // returns false on a repeat, so any revisit fails the test.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
        // From the end of a three-track order, two previous calls reach its first track (index 1)
        // and the third returns false, so the chain is false and the index ends at 1.
        assertFalse(playlist.previous() && playlist.previous() && playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        // Back in SEQUENTIAL the plain order applies again: 1 advances to 2.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void comparesPlaylistsByIdInstanceAndShuffleOrder() {
        Playlist playlist = launcherPlaylist();
        Playlist rebuilt = launcherPlaylist();
        Playlist.prepare();

        // Two builds of the same arrays share an id, so isSameAs holds, yet they are distinct
        // instances with separate shuffle orders.
        assertTrue(playlist.isSameAs(rebuilt));
        assertFalse(playlist.isIdentical(rebuilt));
        assertFalse(playlist.sharesShuffleWith(rebuilt));
        assertTrue(playlist.isIdentical(playlist) && playlist.sharesShuffleWith(playlist));
        assertFalse(playlist.isSameAs(null) || playlist.isIdentical(null));
        rebuilt.id = "Audio628604/playlist_2";
        assertFalse(playlist.isSameAs(rebuilt));

        AudioItem item = playlist.getItem(1);
        // Same uri and title with a null description still count as the same track, and indexOf
        // finds the copy at 1 by that rule rather than by reference.
        AudioItem copy = new AudioItem(item.uri, item.title, null, AudioItem.Type.URL);
        assertTrue(AudioItem.areSameTrack(item, copy));
        assertEquals(1, playlist.indexOf(copy));
        // The title is part of track identity: changing it alone breaks the match.
        copy.title = "Another title";
        assertFalse(item.isSameTrack(copy));
        assertFalse(AudioItem.areSameTrack(null, item) || item.isSameTrack(null));
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
    }

    @Test
    public void itemSurvivesAParcel() {
        // Item 2 is the live stream; artist and year are set by hand so the parcel has optional
        // fields to carry.
        AudioItem item = launcherPlaylist().getItem(2);
        item.artist = "Lecture Series";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The position is reset to 0 after writing, because reading from the end of the data would
        // find nothing.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertNotSame(item, copy);
        assertTrue(copy.isSameTrack(item));
        assertEquals(item.description, copy.description);
        assertEquals("Lecture Series", copy.artist);
        // Album was never set and stays null after the round trip.
        assertNull(copy.album);
        assertEquals("2020", copy.year);
        assertTrue(copy.type.isLiveStream());
    }

    /**
     * Content that is no JSON at all fails as it is opened (the managers' test reads JSON that
     * holds no playlist).
     */
    @Test
    public void loaderFailsOnForeignContent() throws Exception {
        // Writes to the app's private files under the name the loader is about to open.
        try (OutputStream out = context.openFileOutput("Audio628609_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "Audio628609_playlist.json");
        // open is expected to return normally and record the failure for hasFailed.
        assertTrue(loader.hasFailed());
    }

    /** A feed that cannot be read fails the expansion (the managers' test reads a good feed). */
    @Test
    public void expanderFailsOnAFeedItCannotRead() throws Exception {
        // The server has no route for /none.xml, so the feed fetch fails; try-with-resources
        // closes the server afterwards.
        try (LoopbackServer server = new LoopbackServer()) {
            Playlist.PlaylistExpander missing = podcastExpander();
            // The four arrays are parallel: file, title, description and type for one feed entry;
            // build returns null when the expansion fails.
            assertNull(missing.addTracks(new String[] {server.url("/none.xml")}, new String[] {"x"},
                    new String[] {""}, new String[] {"feed"}).build());
        }
    }
}
