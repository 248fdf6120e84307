package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread. The track is
 * written to TO_PATH plus ".part" (the name AudioCacheMap.getTempPath gives) and renamed when
 * complete. Every broadcast carries all the request's extras back. A CANCEL is handled on the main
 * thread, so it reaches a download that is running, not only the queued ones.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.";
    /** The shortest time between two PROGRESS broadcasts: each one updates the notification. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** URIs asked for and not finished yet; also the lock for cancelled. */
    private final List<String> pending = new ArrayList<>();
    /** URIs of pending downloads that a CANCEL stopped. */
    private final Set<String> cancelled = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Each start, a CANCEL too, stops the service with its id once the work before it is done. */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final boolean cancel = ACTION_CANCEL.equals(intent.getAction());
        boolean known;
        synchronized (pending) {
            known = pending.contains(fromUri);
            if (cancel && known) {
                cancelled.add(fromUri);
            } else if (!cancel) {
                pending.add(fromUri);
            }
        }
        if (cancel && !known) {
            // nothing runs for it: still tell the cache, so it releases its foreground request
            send("CANCELLED", intent);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    download(intent, fromUri);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(String fromUri) {
        synchronized (pending) {
            return cancelled.contains(fromUri);
        }
    }

    private void download(Intent request, String fromUri) {
        File temp = new File(request.getStringExtra(EXTRA + "TO_PATH") + ".part");
        try {
            if (isCancelled(fromUri) || !fetch(request, fromUri, temp)) {
                temp.delete();
                send("CANCELLED", request);
            }
        } catch (IOException e) {
            temp.delete();
            error(request, e.toString());
        } finally {
            synchronized (pending) {
                pending.remove(fromUri);
                cancelled.remove(fromUri);
            }
        }
    }

    /** Returns false, having reported nothing, when a CANCEL stopped the transfer. */
    private boolean fetch(Intent request, String fromUri, File temp) throws IOException {
        send("DOWNLOADING", request);
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                error(request, "HTTP " + code + " for " + fromUri);
                return true;
            }
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                error(request, "Unacceptable content type " + type + " for " + fromUri);
                return true;
            }
            // 0 when the length is unknown: the notification then shows no progress bar
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long nextProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (SystemClock.elapsedRealtime() >= nextProgress) {
                        nextProgress = SystemClock.elapsedRealtime() + PROGRESS_INTERVAL_MILLIS;
                        send("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (temp.renameTo(new File(request.getStringExtra(EXTRA + "TO_PATH")))) {
                send("DOWNLOADED", request);
            } else {
                temp.delete();
                error(request, "Unable to move " + temp);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private void error(Intent request, String message) {
        send("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
