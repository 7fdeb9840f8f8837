package com.cyvavia.qasidah.ramadhan.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its asset file descriptor, which it closes.
 */
public class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

    public AssetMetadataTask(InfoLoadTask.Listener listener) {
        super(listener);
    }

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    public AssetMetadataTask(LoadXmlMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w("AssetMetadataTask", "Unable to read the tags", e);
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                Log.w("AssetMetadataTask", "Unable to close the asset", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTags(info);
    }
}
