/*
 * Receives the outcome of a Fetcher run for one AudioItem of Audio506170. Success passes the item
 * and the fetched MediaSource to showTrackInfoDialog, and a failure leaves the dialog unopened.
 */
package com.cyvavia.qasidah.ramadhan.offline;

/**
 * Callback that reflects the status of a track info fetcher.
 */
final class Audio506170_ShoutcastInfoCallback implements Fetcher.FetchCallback {
    /**
     * Enclosing instance
     */
    final Audio506170 audio;
    /**
     * Used only on success; the error path does not read it.
     */
    final AudioItem item;

    /**
     * Main constructor.
     * @param audio A valid Audio instance.
     * @param item The item whose track info is fetched.
     */
    Audio506170_ShoutcastInfoCallback(Audio506170 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(MediaSource tag) {
        // The dialog is shown with the fetched metadata for this item.
        audio.showTrackInfoDialog(item, tag);
    }

    @Override
    public final void onFetchError(String html, int exitCode) {
        // Only a bad or empty page keeps the returned HTML in lastBadHtml. Other failures are
        // ignored.
        if(exitCode != Fetcher.BAD_PAGE && exitCode != Fetcher.EMPTY_PAGE) return;
        audio.lastBadHtml = html;
    }
}
