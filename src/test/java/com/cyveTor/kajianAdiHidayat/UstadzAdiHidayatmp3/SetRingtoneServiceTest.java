/*
 * Tests SetRingtoneService by creating it with Robolectric and calling onHandleIntent directly
 * with an intent that carries an AudioItem, a folder and a RingtoneManager type. The service
 * answers with a local broadcast whose action shares a common prefix; the receiver strips that
 * prefix and collects the answer, which set() returns. A stub media-store provider is registered
 * under the "media" authority to take the service's entries. settingPath follows each sound
 * setting into that provider to check the file path, flag and MIME type, and the file's bytes are
 * compared with the bundled asset.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the intent extras and the broadcast actions.
     */
    private static final String PREFIX = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.";
    private static final String FOLDER = "Audio628602/playlist_1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Keeps only the action's suffix, e.g. PREFIX + "ERROR" gives "ERROR".
            answers.add(intent.getAction().substring(PREFIX.length()));
        }
    };

    @Before
    public void setUp() {
        // Registering the stub under "media" lets media-store uris resolve to it through the
        // content resolver.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent only matches a filter that holds every category the intent carries, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Starts the service as a screen does, runs its work and returns its one answer. */
    private String set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread; idling the main looper
        // then delivers the broadcast and any toast it posted.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Each call must produce exactly one answer, and removing it leaves the list empty for the
        // next call.
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    /**
     * The DATA path of the media-store entry the setting of type points at, checking its flag and
     * the audio type a device checks before it takes the setting.
     */
    private String settingPath(int type, String flag) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The stored entry must be typed audio/ogg.
        assertEquals("audio/ogg", context.getContentResolver().getType(uri));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The flag column for the setting's type must be nonzero.
            assertTrue(cursor.getInt(1) != 0);
            return cursor.getString(0);
        }
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            // Takes available() as the asset's full length and asserts a single read filled the
            // array.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    @Test
    public void setsAnAssetAsEachSoundTypeThroughTheMediaStore() throws IOException {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        byte[] track = asset(FOLDER + "/lecture-01.ogg");
        // The three arrays are parallel: each sound type is checked against its public directory
        // and its media-store flag.
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", set(new AudioItem("lecture-01.ogg", "Opening Lecture", "", AudioItem.Type.ASSET),
                    FOLDER, types[i]));
            File file = new File(Environment.getExternalStoragePublicDirectory(directories[i]), "lecture-01.ogg");
            assertEquals(file.getAbsolutePath(), settingPath(types[i], flags[i]));
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        }
        // The last toast comes from the alarm, the final type set.
        assertEquals("The alarm sound is set.", ShadowToast.getTextOfLatestToast());

        // Without a folder the uri is the whole asset path; the file set before keeps its entry.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The uri now carries the whole asset path with a null folder, and the setting's uri is
        // expected to be unchanged afterwards.
        assertEquals("RINGTONE_SET", set(new AudioItem(FOLDER + "/lecture-01.ogg", "Opening Lecture", "",
                AudioItem.Type.ASSET), null, RingtoneManager.TYPE_RINGTONE));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setsADownloadedUrlTrack() throws IOException {
        byte[] track = asset("Audio628604/playlist_2/qa-01.ogg");
        // The server serves the bundled bytes at this path with an audio/ogg type.
        try (LoopbackServer server = new LoopbackServer().serve("/audio/qa.ogg", "audio/ogg", track)) {
            assertEquals("RINGTONE_SET", set(new AudioItem(server.url("/audio/qa.ogg"), "Q&A", "", AudioItem.Type.URL),
                    "Audio628604/playlist_2", RingtoneManager.TYPE_NOTIFICATION));
        }
        // The stored file is named after the uri's last segment, qa.ogg, not after the title.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "qa.ogg");
        assertEquals(file.getAbsolutePath(),
                settingPath(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aTrackThatCannotBeHadGivesAnErrorAndChangesNoSetting() throws IOException {
        // A missing asset and an unserved url each answer ERROR.
        assertEquals("ERROR", set(new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.ASSET),
                FOLDER, RingtoneManager.TYPE_RINGTONE));
        try (LoopbackServer server = new LoopbackServer()) {
            assertEquals("ERROR", set(new AudioItem(server.url("/audio/gone.ogg"), "Gone", "", AudioItem.Type.URL),
                    FOLDER, RingtoneManager.TYPE_RINGTONE));
        }
        // After both failures no ringtone has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
