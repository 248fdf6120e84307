/*
 * Fetches a stream server's status page on a worker thread, parses its comma-separated body into a
 * ListenerStats and hands the result to the Listener. doInBackground keeps the request URL and an
 * error code in fields, and onPostExecute reads them to report a failure. parse sets the error
 * code when the body is not a status page.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream from its server's SHOUTcast-style status page,
 * /7.html on the stream's host and port. The page's body holds
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class HtmlFetchTask extends InfoTask<String, ListenerStats> {

    /** Results come on the main thread. A failure calls onError, then onMetadataLoaded(null). */
    public interface Listener {
        void onMetadataLoaded(ListenerStats stats);

        void onError(String url, int code);
    }

    public static final int ERROR_NOT_STATUS_PAGE = -1;
    public static final int ERROR_IO = -2;
    public static final int ERROR_HTTP = -3;

    private final Listener listener;
    private String url;
    private int error;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        // Kept in a field so onPostExecute can pass it to onError.
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer but 200, other 2xx codes included, counts as ERROR_HTTP.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private ListenerStats parse(String html) {
        // Tags are stripped first. The limit of 7 keeps commas inside the song title in the last
        // field: "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            error = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        // A non-integer in any of the first six fields means the page is not a status page.
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            error = ERROR_NOT_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onError(url, error);
        }
        listener.onMetadataLoaded(stats);
    }
}
