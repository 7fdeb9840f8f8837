/*
 * Queues every start command onto one worker thread, so downloads run one after another in arrival
 * order, while CANCEL commands are recorded at once on the main thread. Requests and cancels are
 * matched by FROM_URI and ordered by TIMESTAMP: a cancel stops every request for that uri whose
 * timestamp is not later than its own, whether it is still queued or mid-copy. Each download
 * writes to a .part file and renames it onto TO_PATH only after a full copy, so the target path
 * never holds a partial file.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It broadcasts DOWNLOADING and
 * PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 * A CANCEL for a queued or running download of the same uri stops it.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.cyvavia.qasidah.ramadhan.offline.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL = 500L;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The time of the last CANCEL for each uri; it stops requests made before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        // A CANCEL without FROM_URI is not treated as a cancel; a command with a null uri only
        // reaches stopSelf on the worker.
        final boolean cancel = fromUri != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction());
        if (cancel) {
            // Recorded here rather than on the worker, so a download already running sees it at
            // its next chunk; without a TIMESTAMP extra the cancel takes the current time.
            cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // A CANCEL, like a download, stops the service once the work asked before it is done.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (fromUri != null && !cancel) {
                    download(intent);
                }
                // stopSelf(startId) stops the service only if no later command has arrived, so the
                // service lives until the last queued job ends.
                stopSelf(startId);
            }
        });
        // Requests already handed to the worker are not redelivered if the process dies.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
        // Example: a request stamped 1000 and a cancel at 1500 give cancelled; a new request
        // stamped 2000 for the same uri is not.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void download(Intent request) {
        // Checked before any network work, so a request cancelled while waiting in the queue ends
        // with CANCELLED and never sends DOWNLOADING.
        if (isCancelled(request)) {
            send("CANCELLED", request, null);
            return;
        }
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        File temp = new File(target.getPath() + ".part");
        send("DOWNLOADING", request, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    send("ERROR", request, "HTTP " + code);
                    return;
                }
                String type = connection.getContentType();
                List<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    send("ERROR", request, "Unacceptable content type " + type);
                    return;
                }
                // The rename runs only after a full copy; when either step fails, the cancel check
                // decides between CANCELLED and ERROR, so a stop mid-copy is not reported as a
                // write failure.
                if (copy(connection, temp, request) && temp.renameTo(target)) {
                    send("DOWNLOADED", request, null);
                } else if (isCancelled(request)) {
                    send("CANCELLED", request, null);
                } else {
                    send("ERROR", request, "Unable to write " + target);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            send("ERROR", request, e.getMessage());
        } finally {
            // Removes the .part file on every path; after a successful rename it no longer exists,
            // so this only clears leftovers.
            temp.delete();
        }
    }

    /** Copies the response to the file; false when cancelled on the way. */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
        long total = connection.getContentLength();
        long done = 0;
        long lastProgress = 0;
        // Creates the target's folders, so a fresh cache directory does not make FileOutputStream
        // fail.
        file.getParentFile().mkdirs();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                // Checked for each chunk of up to 8192 bytes, after the read and before the write,
                // so a cancel takes effect within one read.
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always sends PROGRESS; after that
                // at most one every 500 ms, e.g. chunks at 0, 200 and 600 ms send at 0 and 600.
                if (now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    // Adds the byte counts to a copy of the request, so the request's own extras
                    // stay unchanged for later events.
                    send("PROGRESS", new Intent(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total), null);
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    private void send(String event, Intent request, String errorMessage) {
        // Every event reuses the request's extras, so FROM_URI, TO_PATH and TIMESTAMP come back to
        // the receiver.
        Intent intent = new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request.getExtras());
        if (errorMessage != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
