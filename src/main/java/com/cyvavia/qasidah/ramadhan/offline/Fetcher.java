/*
 * Downloads a stream server's status page in the background and reports it in one of two ways.
 * With a page listener, the listener gets the raw HTML and SUCCESS or FAILURE. Otherwise ParseHtml
 * turns the page into a MediaSource for the Listener, and a FetchCallback is also told why parsing
 * gave nothing. Both constructors pass null to the base, so InfoLoadTask's tag delivery reaches no
 * one. streamUrl is set in doInBackground and read in onPostExecute.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from the status page (/7.html) of the stream's server.
 */
public class Fetcher extends InfoLoadTask<String, String> {
    /** The page could not be fetched. */
    static final int NO_PAGE = -2;
    /** The page was empty. */
    static final int EMPTY_PAGE = -1;
    /** The page did not hold the statistics. */
    static final int BAD_PAGE = -3;

    /** Receives the statistics, or MediaSource.empty() when there are none. */
    public interface Listener {
        void onFetched(MediaSource mediaSource);
    }

    /** Also hears why a fetch failed, with the page (null when none came) and a result code. */
    public interface FetchCallback extends Listener {
        void onFetchError(String html, int resultCode);
    }

    private final Listener listener;
    private final OnInfoLoadedListener pageListener;
    private String streamUrl;

    public Fetcher(Listener listener) {
        super(null);
        this.listener = listener;
        this.pageListener = null;
    }

    public Fetcher(OnInfoLoadedListener pageListener) {
        super(null);
        this.listener = null;
        this.pageListener = pageListener;
    }

    /** The status page of the server that serves the stream. */
    static String statusPageUrl(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    @Override
    protected String doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(streamUrl)).openConnection();
            // Stream servers send the page, rather than the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 counts as no page and reaches the listener as null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // Stops reading early on cancel and returns the part read so far.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    page.write(buffer, 0, count);
                }
                return page.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String html) {
        if (pageListener != null) {
            pageListener.onInfoLoaded(html != null ? Result.SUCCESS : Result.FAILURE, html);
            return;
        }
        MediaSource source = ParseHtml.parse(streamUrl, html);
        if (source == MediaSource.empty() && listener instanceof FetchCallback) {
            // Chooses the code from the page itself: null gives NO_PAGE, a page of only whitespace
            // such as "  \n" gives EMPTY_PAGE, and any other page that parsed to nothing gives
            // BAD_PAGE. onFetchError runs before onFetched, which gets the empty source either
            // way.
            int code = html == null ? NO_PAGE : html.trim().length() == 0 ? EMPTY_PAGE : BAD_PAGE;
            ((FetchCallback) listener).onFetchError(html, code);
        }
        listener.onFetched(source);
    }
}
