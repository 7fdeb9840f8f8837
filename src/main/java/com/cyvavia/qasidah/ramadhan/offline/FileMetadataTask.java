package com.cyvavia.qasidah.ramadhan.offline;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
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
        String location = locations[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w("FileMetadataTask", "Unable to read the tags of " + location, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w("FileMetadataTask", "Unable to release the retriever", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTags(info);
    }
}
