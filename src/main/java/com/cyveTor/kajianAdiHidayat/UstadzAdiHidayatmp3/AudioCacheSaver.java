package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's private files. Answers
 * SAVED, or ERROR when no map is registered or the write fails. It is started as a foreground
 * service, so it shows its own notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME";
    /** Not the download notification's id, which AudioCacheService keeps for its own. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Writes a temporary file and renames it, so a failed write leaves the old index whole. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        String temp = filename + ".tmp";
        try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
            map.write(out);
        }
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    /** On the channel AudioCacheService creates. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}
