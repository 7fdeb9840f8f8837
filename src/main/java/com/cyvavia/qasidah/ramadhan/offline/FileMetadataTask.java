package com.cyvavia.qasidah.ramadhan.offline;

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
        if (location.startsWith("http://") || location.startsWith("https://")) {
            return readTags(retriever -> retriever.setDataSource(location, new HashMap<String, String>()));
        }
        return readTags(retriever -> retriever.setDataSource(location));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTags(info);
    }
}
