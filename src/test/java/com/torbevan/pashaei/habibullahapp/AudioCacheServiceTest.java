/*
 * Exercises AudioCacheService through its bound interface against a local HTTP server with three
 * endpoints: a full audio file, an HTML page, and an audio response that pauses partway until
 * released. Every broadcast the cache family sends is recorded, and each test asserts on the last
 * one of a given action. Work the service starts is run explicitly by draining Robolectric's
 * started-service queue and idling the main looper between steps. Several tests register a
 * prepared AudioCacheMap under a name so that switchCache finds it in the process without reading
 * a file.
 */
package com.torbevan.pashaei.habibullahapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService as the player screens do, running the services it starts the way the
 * host would, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Keys of the extras read from the recorded broadcasts.
     */
    private static final String FROM_URI = "com.example.app.extra.FROM_URI";
    private static final String FILENAME = "com.example.app.extra.FILENAME";
    /**
     * Filled in setUp with i cast to a byte, so the pattern 0 to 255 repeats. A shifted, truncated
     * or padded copy therefore fails the byte-for-byte comparison.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects every broadcast matching the filter built in setUp, in delivery order.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * The /stall handler counts down stalled after sending the first 1000 bytes, then waits on
     * release. Together they let a test cancel while a transfer is in progress.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read by the test, hence volatile.
     */
    private volatile String acceptHeader;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCache cache;
    private HttpServer server;
    private String base;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        app = RuntimeEnvironment.getApplication();
        // Code that checks external storage through Environment will see it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // DeleteFilesTask then deletes at once and posts its result to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // Five bytes of HTML, matching the declared length, so the download is refused on its
        // text/html type and not on a short body.
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>\n".getBytes("UTF-8"));
            }
        });
        server.createContext("/stall", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                stalled.countDown();
                // Waits at most 10 seconds, so a test that never releases still lets the handler
                // finish.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The bound service is stored as an AudioCache, which is the interface every test drives.
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                "com.example.app.FileDownloader.broadcast.CANCELLED", "com.example.app.AudioCacheUpdater.broadcast.SAVED"})
            filter.addAction(action);
        // Intent filters fail any intent carrying a category they lack, so DEFAULT is added for
        // broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still stalled on /stall, so server.stop is not left waiting on it.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // stop(0) closes the server without a grace period.
        controller.destroy();
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service started so far, and those they start, delivering broadcasts in between.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runStartedServices() throws ClassNotFoundException {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every queued service is treated as an IntentService and destroyed after handling its
            // intent, one intent per instance.
            Class service = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            // Delivers the broadcasts and posted results from that service before the next one
            // runs, because later services may depend on them.
            idle();
        }
    }

    /**
     * Returns the last recorded broadcast of action, failing when there is none.
     */
    private Intent last(String action) {
        // Keeps the last match, so broadcasts from earlier steps in the same test do not satisfy a
        // later check.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found = intent;
        assertNotNull("no broadcast " + action, found);
        return found;
    }

    /**
     * Puts a file for uri into map and marks it cached.
     */
    private static File cachedFile(AudioCacheMap map, String uri) throws IOException {
        File file = new File(map.newFilePath(uri));
        // The path from newFilePath may lie in a directory that does not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        map.setPath(uri, file.getPath());
        // Both the path and the complete flag are set, which is what the tests then treat as
        // cached.
        map.setComplete(uri, true);
        return file;
    }

    @Test
    public void switchCacheLoadsASavedFileAndReportsAMissingOne() throws Exception {
        cache.switchCache("switch-a");
        runStartedServices();
        // No file exists yet for "switch-a", and the error broadcast carries an empty FILE extra.
        assertEquals("", last(AudioCacheService.BROADCAST_ERROR).getStringExtra("com.example.app.extra.FILE"));

        cache.setItemComplete("http://127.0.0.1/x.mp3", true);
        // Size 7 is checked after switching back, showing the field was saved and read, not
        // rebuilt.
        cache.setItemSizeAndStatus("http://127.0.0.1/x.mp3", 7, CacheItem.Status.DOWNLOADED);
        cache.switchCache("switch-b");
        runStartedServices();
        // Switching away saves the cache being left under its own name before the new one is
        // loaded.
        assertEquals("switch-a", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(FILENAME));
        assertFalse(cache.hasItem("http://127.0.0.1/x.mp3"));

        // Forgotten by the process, so switching back must read the file.
        AudioCacheService.registerCacheMap("switch-a", null);
        cache.switchCache("switch-a");
        runStartedServices();
        assertEquals("switch-a", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(FILENAME));
        assertTrue(cache.isFileCached("http://127.0.0.1/x.mp3"));
        // The item returns from the file with its complete flag and size intact.
        assertEquals(7, cache.getItem("http://127.0.0.1/x.mp3").size);
    }

    @Test
    public void downloadCachesTheServedBytesAndSavesTheCache() throws Exception {
        cache.switchCache("download");
        runStartedServices();
        String uri = base + "/a.mp3";
        assertTrue(cache.downloadFile(uri));
        // A download makes the service post a foreground notification before the downloader has
        // run.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        runStartedServices();
        assertEquals("audio/*", acceptHeader);
        assertEquals(uri, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(FROM_URI));
        assertTrue(cache.isFileCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        // Once the file is complete, getItemPath gives the local file path, not the URI.
        assertEquals(cache.getFilePath(uri), cache.getItemPath(uri));
        // The last download ended, so the cache was saved and the notification removed.
        assertEquals("download", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(FILENAME));
        // Reads the saved file directly with the same 8 used for the maps built in these tests,
        // independently of the service's in-memory copy.
        assertTrue(AudioCacheMap.read(app, "download", 8).isFileCached(uri));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // Asking again for the cached file starts no download, so no notification stays behind.
        assertTrue(cache.downloadFile(uri));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeIsAnErrorAndLeavesNoFile() throws Exception {
        cache.switchCache("refused");
        runStartedServices();
        String uri = base + "/page";
        cache.downloadFile(uri);
        runStartedServices();
        assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra("com.example.app.extra.FILE").contains("text/html"));
        // The refused item is kept, with status ERROR, rather than removed.
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        assertFalse(cache.isFileCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // With no file, getItemPath falls back to the URI itself.
        assertEquals(uri, cache.getItemPath(uri));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        cache.switchCache("cancel");
        runStartedServices();
        String uri = base + "/stall";
        cache.downloadFile(uri);
        // One downloader instance, its worker thread running the download, gets both intents.
        Intent download = shadowOf(app).getNextStartedService();
        // The download intent is taken off the queue by hand, so runStartedServices cannot run it
        // to completion on the test thread.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        // The transfer is now 1000 of 20000 bytes in, so the cancel lands mid-download.
        assertTrue(stalled.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(uri);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the handler send the remaining 19000 bytes, so the server side ends even though the
        // download was cancelled.
        release.countDown();
        // Polls for up to 200 × 50 ms, that is 10 seconds, idling the main looper so status
        // updates posted from the worker thread take effect.
        for (int i = 0; (i < 200) && (cache.getItem(uri).status != CacheItem.Status.CANCELLED); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(uri, last("com.example.app.FileDownloader.broadcast.CANCELLED").getStringExtra(FROM_URI));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        // The partial file written before the cancel is removed.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        downloader.destroy();
    }

    @Test
    public void deleteCachedFileDeletesItAndReportsIt() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        File file = cachedFile(map, "http://127.0.0.1/d.mp3");
        // Registering the map lets switchCache take it from the process at once, so no started
        // service has to run before deleteCachedFile.
        AudioCacheService.registerCacheMap("delete", map);
        cache.switchCache("delete");
        assertTrue(cache.deleteCachedFile("http://127.0.0.1/d.mp3"));
        // The deletion result is posted to the main looper, since setUp makes the delete task run
        // inline; idling delivers it and its broadcast.
        idle();
        assertFalse(file.exists());
        assertEquals("http://127.0.0.1/d.mp3", last(AudioCacheService.BROADCAST_DELETED).getStringExtra(FROM_URI));
        assertFalse(cache.isFileCached("http://127.0.0.1/d.mp3"));
    }

    @Test
    public void downloadForASwitchedAwayCacheIsRecordedInItsFile() throws Exception {
        cache.switchCache("away-a");
        runStartedServices();
        String uri = base + "/a.mp3";
        cache.downloadFile(uri);
        // The download intent is captured while "away-a" is current and run only after the switch
        // to "away-b".
        Intent download = shadowOf(app).getNextStartedService();
        cache.switchCache("away-b");
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
        runStartedServices();
        // The finished download is written into the file of the cache it was started for, reported
        // with the URI as KEY.
        assertEquals(uri, last("com.example.app.AudioCacheUpdater.broadcast.SAVED").getStringExtra("com.example.app.extra.KEY"));
        assertEquals(uri, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(FROM_URI));
        AudioCacheMap saved = AudioCacheMap.read(app, "away-a", 8);
        assertTrue(saved.isFileCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getFilePath(uri)).toPath()));
        // The cache now in use does not take in the other cache's download.
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        cachedFile(other, "http://127.0.0.1/o.mp3");
        // Written to a file only, not registered, so the merge must read "merge-other" from disk.
        other.write(app, "merge-other");
        cache.switchCache("merge");
        runStartedServices();
        // An item already in the current cache, to check the merge adds to it rather than
        // replacing it.
        cache.setItemComplete("http://127.0.0.1/m.mp3", true);

        cache.mergeAndDelete("merge-other");
        runStartedServices();
        assertEquals("merge-other", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(FILENAME));
        assertTrue(cache.isFileCached("http://127.0.0.1/o.mp3"));
        assertTrue(cache.isFileCached("http://127.0.0.1/m.mp3"));
        // After the merge, the source file is deleted from the app's files directory.
        assertFalse(app.getFileStreamPath("merge-other").exists());
    }

    @Test
    public void addingPastCapacityDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        // Built with 2 and filled with two entries, so adding a third must evict one.
        AudioCacheMap map = new AudioCacheMap(2, null);
        File first = cachedFile(map, "http://127.0.0.1/1.mp3");
        File second = cachedFile(map, "http://127.0.0.1/2.mp3");
        AudioCacheService.registerCacheMap("evict", map);
        cache.switchCache("evict");
        cache.getItem("http://127.0.0.1/1.mp3"); // Now the second one is the least recently used.
        // Adding the third URI pushes the map past 2. The least recently used entry, 2.mp3, is
        // dropped and its file deleted, while the entry just read survives.
        cache.setItemStatus("http://127.0.0.1/3.mp3", CacheItem.Status.QUEUED);
        // Runs the posted deletion so its file is gone and the DELETED broadcast is recorded
        // before the checks.
        idle();
        assertFalse(second.exists());
        assertFalse(cache.hasItem("http://127.0.0.1/2.mp3"));
        assertEquals("http://127.0.0.1/2.mp3", last(AudioCacheService.BROADCAST_DELETED).getStringExtra(FROM_URI));
        assertTrue(first.exists());
        assertTrue(cache.hasItem("http://127.0.0.1/1.mp3"));
    }
}
