/*
 * Reads the tags of a remote audio file on a background thread with MediaMetadataRetriever, then
 * passes them, or null when reading fails, to the listener once the task ends. Tag reading and
 * retriever release are shared with AssetLoadTask.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
public class UrlLoadTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public UrlLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure, so the retriever is released either way.
            AssetLoadTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
