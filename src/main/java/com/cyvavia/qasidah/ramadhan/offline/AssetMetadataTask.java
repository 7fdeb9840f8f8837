/*
 * Runs as an InfoLoadTask. It gives a MediaMetadataRetriever the asset's region of its file
 * descriptor through readTags, closes the descriptor whatever happens, and passes the resulting
 * TrackInfo to deliverTags once the task completes.
 */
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
        // Only the first descriptor is used; any others passed in are neither read nor closed.
        final AssetFileDescriptor fd = descriptors[0];
        try {
            return readTags(new Source() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    // Offset and length pick the track's bytes out of the file the asset lives in,
                    // rather than reading that file from its start.
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        } finally {
            // Runs whether readTags returns or throws; a failure to close is only logged and does
            // not change the result.
            try {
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
