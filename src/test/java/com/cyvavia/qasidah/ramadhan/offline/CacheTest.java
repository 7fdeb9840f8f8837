/*
 * Tests that drive AudioCacheService through its start intents: DOWNLOAD, DELETE, SAVE_CACHE and
 * LOAD_CACHE, plus direct calls such as cancelDownload and mergeCache. Host delivers every started
 * intent to one service instance per class, and runUntil polls while LoopbackServer answers
 * downloads on its own threads. Checks cover the cache entries' statuses, the files under the
 * cache directory, the saved cache files, the foreground notification and the events recorded by
 * Broadcasts. The server's hit count shows whether a track was fetched again.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** The audio cache service, started by its intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix shared by every action, extra and broadcast name below.
     */
    private static final String P = "com.cyvavia.qasidah.ramadhan.offline.";

    private final Host host = new Host();
    private final LoopbackServer server = new LoopbackServer();
    /**
     * Fields initialise in order, so host has already cleared the LocalBroadcastManager instance
     * when this receiver registers. It therefore listens on the instance the services will use.
     */
    private final Broadcasts broadcasts = new Broadcasts(P + "AudioCache.broadcast.DOWNLOADED",
            P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.LOADED",
            P + "AudioCache.broadcast.SAVED", P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.CANCELLED");
    /**
     * The single cache instance; Host.run hands it every intent started for AudioCacheService.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class.getName());
    private final String track;

    public CacheTest() throws Exception {
        // 20000 zero bytes; tests expect the cached file to have exactly this length.
        server.body = new byte[20000];
        server.contentType = "audio/wav";
        track = server.url("/track.wav");
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Starts the service with one string extra and delivers it at once. Work running on other
     * threads is not awaited here.
     */
    private void send(String action, String extra, String value) {
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        host.run();
    }

    private void download() throws InterruptedException {
        send("DOWNLOAD", "FROM_URI", track);
        // Waits until the entry has left QUEUED and DOWNLOADING, or is no longer tracked at all.
        host.runUntil(() -> !cache.isTracked(track) || cache.getItem(track).status != CacheItem.Status.QUEUED
                && cache.getItem(track).status != CacheItem.Status.DOWNLOADING);
    }

    @Test
    public void aDownloadIsCachedAutoplayedAndSavedAndNotFetchedTwice() throws Exception {
        // Choosing a cache file first makes the finished download get saved into it.
        cache.switchFile("audio_cache.dat");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", track).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        host.run();
        // The foreground notification is already up right after the request is delivered.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        // Waits for both the DOWNLOADED event and the written cache file.
        host.runUntil(() -> broadcasts.names().contains("DOWNLOADED") && host.app.getFileStreamPath("audio_cache.dat").exists());

        File file = new File(cache.getLocalPath(track));
        // Downloads are stored in the audio folder of the app's cache directory.
        assertEquals(new File(host.app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(20000, file.length());
        assertTrue(cache.isCached(track));
        // The autoplay PendingIntent was sent once the download ended.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isCached(track));

        send("DOWNLOAD", "FROM_URI", track);
        assertTrue(broadcasts.names().contains("ALREADY_IN_CACHE"));
        // The repeat request was answered from the cache: the server saw only one request.
        assertEquals(1, server.hits.get());
    }

    @Test
    public void nothingIsQueuedWhileOffline() {
        // With no active network, the request is dropped before anything is queued.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DOWNLOAD", "FROM_URI", track);
        assertFalse(cache.isTracked(track));
        // No intent was left for FileDownloader either.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception {
        // The server sends one byte and then waits on hold, so the download is still running when
        // it is cancelled.
        server.hold = new CountDownLatch(1);
        send("DOWNLOAD", "FROM_URI", track);
        host.runUntil(() -> broadcasts.names().contains("DOWNLOADING"));
        cache.cancelDownload(track);
        host.run();
        // Releasing hold lets the server send the rest; the downloader then reports CANCELLED.
        server.hold.countDown();
        host.runUntil(() -> broadcasts.names().contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(track).status);
        // The partly written file is removed.
        assertFalse(new File(cache.getLocalPath(track)).exists());
    }

    @Test
    public void aRequestAlreadyInTheCacheLeavesLaterDownloadsToEndTheForegroundAndSave() throws Exception {
        cache.switchFile("a.dat");
        download();
        send("DOWNLOAD", "FROM_URI", track);
        // A request for a track already cached answers ALREADY_IN_CACHE without a new download.
        assertTrue(broadcasts.names().contains("ALREADY_IN_CACHE"));
        String other = server.url("/other.wav");
        send("DOWNLOAD", "FROM_URI", other);
        host.runUntil(() -> cache.getItem(other).status == CacheItem.Status.DOWNLOADED);
        // One more run delivers whatever the finished download started, before the foreground and
        // the saved file are checked.
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.read(host.app, "a.dat").isCached(other));
    }

    @Test
    public void aCancelOfAQueuedDownloadStopsTheDownloaderOnceTheQueueIsDone() throws Exception {
        // While the first download is held, the second stays queued and is cancelled before it
        // starts.
        server.hold = new CountDownLatch(1);
        String queued = server.url("/queued.wav");
        send("DOWNLOAD", "FROM_URI", track);
        send("DOWNLOAD", "FROM_URI", queued);
        cache.cancelDownload(queued);
        host.run();
        server.hold.countDown();
        FileDownloader downloader = host.service(FileDownloader.class.getName());
        // The downloader stopping itself with the latest start id shows it stopped only after its
        // whole queue was handled.
        host.runUntil(() -> shadowOf(downloader).getStopSelfId() == host.startId);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(track).status);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(queued).status);
    }

    @Test
    public void entriesGatheredBeforeTheFirstFileAreKeptInIt() throws Exception {
        // A cache file written beforehand, holding one entry the service has never seen.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setCached("http://127.0.0.1:9/other.mp3", true);
        saved.write(host.app, "b.dat");
        // The download happens before any cache file is chosen.
        download();
        String path = cache.getLocalPath(track);
        cache.switchFile("b.dat");
        host.run();
        // Switching to b.dat keeps the entry gathered earlier, with the same local path.
        assertEquals(path, cache.getLocalPath(track));
        send("SAVE_CACHE", "FILENAME", "b.dat");
        AudioCacheMap file = AudioCacheMap.read(host.app, "b.dat");
        assertEquals(path, file.getLocalPath(track));
        assertTrue(file.isCached(track));
        // The saved file holds both the earlier download and the entry that was already in b.dat.
        assertTrue(file.isCached("http://127.0.0.1:9/other.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download();
        File file = new File(cache.getLocalPath(track));
        send("DELETE", "FROM_URI", track);
        host.runUntil(() -> broadcasts.names().contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, cache.getItem(track).status);
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        download();
        send("SAVE_CACHE", "FILENAME", "Audio506170_cache.dat");
        assertTrue(broadcasts.names().contains("SAVED"));
        // Putting null for this name drops the shared map, so what is checked below is what the
        // new service loads from the file.
        AudioCacheService.putCache("Audio506170_cache.dat", null);

        // A second service built apart from Host, given LOAD_CACHE directly with start id 1.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "Audio506170_cache.dat"), 0, 1);
        host.run();
        AudioCacheMap loaded = AudioCacheService.getCache("Audio506170_cache.dat");
        assertTrue(loaded.isCached(track));
        // Local paths survive the save and load.
        assertEquals(cache.getLocalPath(track), loaded.getLocalPath(track));
    }

    @Test
    public void aSecondCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("http://127.0.0.1:9/other.mp3", true);
        other.write(host.app, "Audio506170_cache.dat");
        cache.switchFile("audio_cache.dat");
        host.run();
        // Merging loads the other file, broadcasts LOADED, adds its entries and deletes the file.
        // The wait ends when the file is gone.
        cache.mergeCache("Audio506170_cache.dat");
        host.runUntil(() -> !host.app.getFileStreamPath("Audio506170_cache.dat").exists());
        assertTrue(broadcasts.names().contains("LOADED"));
        assertTrue(cache.isCached("http://127.0.0.1:9/other.mp3"));
    }
}
