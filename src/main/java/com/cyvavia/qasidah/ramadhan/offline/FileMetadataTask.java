/*
 * Chooses how the retriever opens a location and leaves reading and delivery to InfoLoadTask:
 * readTags runs on the background thread and deliverTags on the main thread, which AsyncTask skips
 * when the task was cancelled.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from a local path or a URL.
 */
public class FileMetadataTask extends InfoLoadTask<String, TrackInfo> {

    public FileMetadataTask(InfoLoadTask.Listener listener) {
        super(listener);
    }

    public FileMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    public FileMetadataTask(LoadXmlMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        final String location = locations[0];
        return readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // Only http and https strings go through the header-taking setDataSource, here
                // with no headers; any other string is passed as a file path.
                if (location.startsWith("http://") || location.startsWith("https://")) {
                    retriever.setDataSource(location, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(location);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTags(info);
    }
}
