/*
 * Gives metadata tasks a shared way to read and report tags. A subclass's doInBackground calls
 * readTags with a Source that points a MediaMetadataRetriever at a file or URL. Its onPostExecute
 * passes the TrackInfo to deliverTags, which picks the callback by the stored listener's runtime
 * type and converts the tags to the form it expects.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * A background task that gets a track's info for the track-info dialog. Its result reaches the
 * listener on the main thread, and never after the task was cancelled.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives the tags as an item, or null when none could be read. */
    public interface Listener {
        void onLoaded(AudioItem metadata);
    }

    /** An InfoLoadTask.Listener, TrackInfoCallback or LoadXmlMetadataListener. */
    private final Object tagListener;

    /**
     * Fetcher passes null here, and a null or unmatched listener makes deliverTags call no one.
     */
    InfoLoadTask(Object tagListener) {
        this.tagListener = tagListener;
    }

    /** Sets a retriever's data source. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /** Reads the tags from a source; null when the source cannot be read. */
    static TrackInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            // extractMetadata gives null for a tag the source lacks, so a readable file can still
            // yield a TrackInfo with null fields.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // A bad path or unreachable URL makes setDataSource throw, and that becomes a null
            // result rather than a crash.
            Log.w("InfoLoadTask", "Unable to read the tags", e);
            return null;
        } finally {
            try {
                // Runs after success and failure alike, so the retriever is always released.
                retriever.release();
            } catch (IOException e) {
                Log.w("InfoLoadTask", "Unable to release the retriever", e);
            }
        }
    }

    /** Hands the tags, null when the source could not be read, to the listener in its own form. */
    void deliverTags(TrackInfo info) {
        // Only title, artist, album and year carry over, and the item is typed TrackType.file.
        AudioItem metadata = info == null ? null
                : new AudioItem(null, info.title, null, TrackType.file, info.artist, info.album, info.year);
        // Checked in this order, so an object of more than one of these types hears only the first
        // match; LoadXmlMetadataListener also gets SUCCESS or FAILURE from whether tags were read.
        if (tagListener instanceof Listener) {
            ((Listener) tagListener).onLoaded(metadata);
        } else if (tagListener instanceof TrackInfoCallback) {
            ((TrackInfoCallback) tagListener).onTrackInfo(info);
        } else if (tagListener instanceof LoadXmlMetadataListener) {
            ((LoadXmlMetadataListener) tagListener).onLoadXmlMetadata(metadata,
                    info != null ? Result.SUCCESS : Result.FAILURE);
        }
    }
}
