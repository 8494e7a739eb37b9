package com.torbevan.pashaei.habibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a URI to a file, one request at a time, and broadcasts its progress and outcome.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.example.app.FileDownloader.broadcast.";

    /**
     * Time between two PROGRESS broadcasts, which become notification updates.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose download is cancelled. onStartCommand adds them on the main thread, the copy
     * loop reads them on the worker thread, and the CANCEL intent removes its URI once it reaches
     * onHandleIntent, after every request queued before it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, since onHandleIntent would see the cancel only after the download ends.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.example.app.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.remove(intent.getStringExtra("com.example.app.extra.FROM_URI"));
        else
            download(intent);
    }

    private void download(Intent intent) {
        final File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
        broadcastManager.sendBroadcast(newBroadcast(intent, "DOWNLOADING"));
        Intent result;
        try {
            if (copy(intent, file)) {
                // The request's extras go back with the result, AUTOPLAY and AUTOPLAY_INTENT
                // among them.
                result = newBroadcast(intent, "DOWNLOADED");
                result.putExtras(intent);
            } else
                result = newBroadcast(intent, "CANCELLED");
        } catch (IOException e) {
            result = newBroadcast(intent, "ERROR");
            result.putExtra("com.example.app.extra.ERROR_MESSAGE", e.getMessage());
        }
        // A download that did not complete leaves no file behind.
        if (!"com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(result.getAction()))
            file.delete();
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Copies FROM_URI to file, and returns false as soon as the download is cancelled.
     */
    private boolean copy(Intent intent, File file) throws IOException {
        final String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        if (cancelled.contains(fromUri))
            return false;
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
            // The media type is the Content-Type without its parameters, as in "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null)) {
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mediaType))
                    throw new IOException("Unacceptable content type " + mediaType + ": " + fromUri);
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = -PROGRESS_INTERVAL_MILLIS;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.contains(fromUri))
                        return false;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = newBroadcast(intent, "PROGRESS");
                        progress.putExtra("com.example.app.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.app.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private Intent newBroadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", request.getStringExtra("com.example.app.extra.FROM_URI"));
        intent.putExtra("com.example.app.extra.TO_PATH", request.getStringExtra("com.example.app.extra.TO_PATH"));
        intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
