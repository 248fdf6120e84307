package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The bundled or remote
 * file is copied into the shared folder of that sound type, added to the media store and made the
 * default. The service answers with a RINGTONE_SET or an ERROR broadcast. The screens show nothing
 * for either, so the service also tells the user in a toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String directory;
        String flag;
        int typeNameResId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            typeNameResId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeNameResId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeNameResId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        boolean set = false;
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory),
                    Uri.parse(item.uri).getLastPathSegment());
            saveTrack(item, folder, file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, flag));
            set = true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + item.uri, e);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
        final String text = getString(set ? R.string.sound_set : R.string.unable_to_set_sound, getString(typeNameResId));
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    /** Copies an asset (at folder/uri, or uri alone without a folder) or a remote file to file. */
    private void saveTrack(AudioItem item, String folder, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
                OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The media-store entry of file, flagged as its sound type. An entry the media store already
     * has for the path (the file was set before, or scanned) is updated rather than added twice.
     */
    private Uri addToMediaStore(File file, String title, String flag) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(flag, true);

        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        try (Cursor cursor = resolver.query(media, new String[] {BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Uri entry = ContentUris.withAppendedId(media, cursor.getLong(0));
                resolver.update(entry, values, null, null);
                return entry;
            }
        }
        Uri entry = resolver.insert(media, values);
        if (entry == null) {
            throw new IOException("The media store did not take " + path);
        }
        return entry;
    }
}
