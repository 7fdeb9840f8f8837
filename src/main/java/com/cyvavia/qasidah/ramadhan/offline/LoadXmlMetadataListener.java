/*
 * InfoLoadTask sends SUCCESS with the tags, or FAILURE with a null item.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Receives the outcome of a metadata task, on the main thread, with the tags as an item.
 */
public interface LoadXmlMetadataListener {
    void onLoadXmlMetadata(AudioItem item, Result result);
}
