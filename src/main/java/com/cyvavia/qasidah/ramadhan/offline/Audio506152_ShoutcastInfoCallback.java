/*
 * Receives the outcome of a Fetcher run for one AudioItem of Audio506152. Success hands the item
 * and the fetched MediaSource to the activity's showTrackInfo, and failure changes nothing except
 * for a bad or empty page.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Fetch callback bound to one AudioItem. Metadata goes to showTrackInfo.
 */
final class Audio506152_ShoutcastInfoCallback implements Fetcher.FetchCallback {
    final AudioItem item;
    final Audio506152 activity;

    Audio506152_ShoutcastInfoCallback(Audio506152 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(MediaSource metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFetchError(String html, int resultCode) {
        // Only a bad or empty page keeps the HTML. Other errors are ignored.
        if (resultCode == Fetcher.BAD_PAGE || resultCode == Fetcher.EMPTY_PAGE) {
            activity.lastBadHtml = html;
        }
    }
}
