/*
 * Receives the outcome of a Fetcher run for one AudioItem of Audio506162. Success hands the item
 * and the fetched MediaSource to the activity's showTrackInfo, while a bad or empty page stores
 * the item's uri, not the page, in lastBadHtml.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Fetch callback bound to one AudioItem. Metadata goes to showTrackInfo.
 */
final class Audio506162_ShoutcastInfoCallback implements Fetcher.FetchCallback {
    final AudioItem item;
    final Audio506162 activity;

    Audio506162_ShoutcastInfoCallback(Audio506162 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(MediaSource metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFetchError(String html, int resultCode) {
        // Only a bad or empty page keeps the URI, so it is not fetched again. Other errors are
        // ignored.
        if (resultCode == Fetcher.BAD_PAGE || resultCode == Fetcher.EMPTY_PAGE) {
            activity.lastBadHtml = item.uri;
        }
    }
}
