/*
 * Runs an Android service that holds one current AudioCacheMap of audio items, looked up by source
 * URI, and keeps it loaded, saved and downloading by starting the AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater services with intents. Their results come
 * back as local broadcasts. Four inner receivers turn those results into updates of the current
 * map, the in-flight names, the pending-download set and the foreground counter, then into this
 * service's own BROADCAST_* events. A started download raises the counter and records its URI as
 * pending; completions, cancellations and errors lower the counter, and at zero the map is saved
 * if changed and the foreground notification is dropped. Maps are handed over by file name through
 * the static cacheMaps registry, and onCreate must run first because it sets the broadcast manager
 * and registers the receivers.
 */
package com.torbevan.pashaei.habibullahapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service manages cache of media files and make it available.
 */

public class AudioCacheService  extends Service implements AudioCache {


    /**
     * Capacity passed to every AudioCacheMap this service creates, and the value
     * getDefaultCapacity returns.
     */
    static final int   DEFAULT_CAPACITY = 1024;

    /**
     * Also used as the name of the private SharedPreferences file that holds the per-file
     * not-found flags.
     */
    private static final String TAG = "AudioCacheService";

    /**
     * Static registry from cache file name to map, created on the first registration. startSaver
     * registers a map under its name before starting the saver. The loader receiver and
     * selectCache read maps back by name through getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null cache removes the entry for the name instead of storing it, because ConcurrentHashMap
     * rejects null values. A null or empty name does nothing, so the registry only ever holds
     * non-empty keys.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name; callers treat null as not loaded yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0))
            if (cacheMaps != null)
                result = cacheMaps.get(filename);
        return result;
    }

    /**
     * Sets the boolean "notfound_<filename>" in the TAG preferences. mergeAndDelete reads the flag
     * and skips loading that name again. apply writes in the background, so the call returns
     * before the flag is on disk.
     */
    private static void markFileNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(TAG, MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Handles the four AudioCacheLoader outcomes. Plain loads count only for the current or
     * in-flight name, and merge-and-delete loads are handled on their own path.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED has two cases: a merge-and-delete load of another file, which adopts the
            // loaded map and deletes its file, and an ordinary load of the current file. A LOADED
            // for any other name without the merge flag is ignored.
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                        boolean ok = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            // Merging the current file into itself is skipped, so ok stays false
                            // and nothing is broadcast.
                            if (!(filename.equals(currentFileName))) {
                                AudioCacheMap otherCache = getCacheMap(filename);
                                if (otherCache != null) {

                                    if (otherCache != null) {
                                        // The adopted map gets this service's listeners, so its
                                        // item status changes and deletions turn into this
                                        // service's broadcasts like those of the map it replaces.
                                        otherCache.deleteListener = cacheMapListener;
                                        otherCache.changeListener = itemListener;
                                        // merge is called on the loaded map with the current map
                                        // as its argument, only when both exist and are different
                                        // objects.
                                        if ((otherCache != currentCache) && (currentCache != null))
                                            otherCache.merge(currentCache);
                                        // The loaded map becomes current and is registered under
                                        // the current name, so later saves and lookups of that
                                        // name use the merged contents.
                                        currentCache = otherCache;
                                        registerCacheMap(currentFileName, currentCache);
                                    }

                                    ok = true;

                                    // getFileStreamPath resolves the bare file name inside the
                                    // app's private files directory, where the deleted cache file
                                    // is looked for.
                                    File file = AudioCacheService.this.getFileStreamPath(filename);
                                    String filepath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The result of deleting the merged cache file is ignored.
                                        DeleteFilesTask task = new DeleteFilesTask(ok1 -> {});
                                        task.execute(filepath);
                                    }

                                    // Flagging the name keeps a later mergeAndDelete of the same
                                    // file from starting another load once the file is gone.
                                    markFileNotFound(AudioCacheService.this, filename);

                                    // Dropping the registry entry means getCacheMap no longer
                                    // returns the map under its old name after the merge.
                                    if ((filename != null) && (filename.length() > 0))
                                        if (cacheMaps != null)
                                            cacheMaps.remove(filename);
                                }
                            }
                        }

                        // ok is true only when a loaded map was found and adopted. Bumping
                        // lastChangeTime makes hasUnsavedChanges true, so the merged result is
                        // written by the next saveCacheIfChanged.
                        if (ok) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFileName)) {
                        // selectCache adopts the map registered under this name and merges the
                        // previous map into it. If no map is registered, it installs an empty one,
                        // and its loadCache call does not restart the load because loadingFileName
                        // is cleared only at the end of this branch.
                        selectCache(filename, true);

                        // A queued request for the name that just finished loading is dropped, so
                        // the saver receiver does not load it again.
                        if (filename.equals(queuedFileName))
                            queuedFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only flagged. markFileNotFound
                // ignores a null or empty name, so a missing extra is harmless.
                if (intent.getBooleanExtra ("com.example.app.extra.MERGE_AND_DELETE", false))
                    markFileNotFound(AudioCacheService.this, filename);
                else if ((filename != null) && (filename.equals(loadingFileName))) {
                    // A missing file for the ordinary load in flight is reported as a generic
                    // error, and loadingFileName is cleared so the same name can be loaded again.
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Errors of merge-and-delete loads are dropped without a broadcast. Otherwise an
                // error is handled the same way as a missing file.
                if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save in flight. Each outcome clears savingFileName
     * and then starts a queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Only the save in flight counts. lastSaveTime is updated only here, to the time the
                // save started, so changes made while it ran stay unsaved; after a cancelled or
                // failed save hasUnsavedChanges stays true and the next saveCacheIfChanged tries
                // again.
                if ((filename != null) && (filename.equals(savingFileName))) {
                    lastSaveTime = saveStartTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFileName = "";
                    // A load queued while a save ran starts only after that save has ended, in all
                    // three outcomes.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // A failed save sends the generic error; lastSaveTime is left as it was.
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles FileDownloader events. An event concerns this service when it was started for the
     * current cache file, or when the current map has an item for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {}

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            String audioFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the cache name that download and cancelDownload put into
            // their intents. Comparing it with currentFileName tells whether the download belongs
            // to the map that is current now.
            boolean isCurrent = (audioFilename != null) && audioFilename.equals(currentFileName);

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra ("com.example.app.extra.FROM_URI");
                // DOWNLOADING needs a non-empty URI. The URI is added to pendingDownloads as well;
                // the set ignores a duplicate of an entry already added by download, so it is held
                // once.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || currentCache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    // The status change also bumps lastChangeTime through itemListener, so a
                    // download in progress counts as an unsaved change.
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            // DOWNLOADED marks the item complete, fires an optional autoplay PendingIntent, clears
            // its pending entry and lowers the counter. A download for another cache is also
            // forwarded to AudioCacheUpdater.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra ("com.example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        final String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        currentCache.setComplete(fromUri, true);
                        currentCache.setStatus (fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra ("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException; it is
                                    // swallowed, so a dead autoplay target does not stop the
                                    // bookkeeping below.
                                    pending.send();
                                } catch (PendingIntent.CanceledException exp) {
                                    // Ignore!
                                }
                            }
                        }
                        // isPending has to be read before the URI is removed from the set just
                        // below, or it would be false for every download of a non-current cache.
                        boolean toDecreaseDownloadCount = isCurrent || (AudioCacheService.this.isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An empty set is replaced by null, so isPending returns false at
                            // once; addPendingDownload creates a new set when needed.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        if (toDecreaseDownloadCount) {
                            // The counter is clamped at zero. When the last download ends, the map
                            // is saved if changed and stopForeground(true) removes the
                            // notification too.
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the current map also has the URI, so a download started
                    // for another cache file updates both that file and the current map.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if ((audioFilename != null) && (audioFilename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (path != null) && (path.length() > 0)) {
                            // SET_DOWNLOADED goes to AudioCacheUpdater with all of the
                            // downloader's extras. AudioCacheUpdaterReceiver listens for that
                            // service's outcome actions.
                            Intent setDownloadedIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                setDownloadedIntent.putExtras (intent.getExtras());
                            // These extras are set after putExtras, so they replace any copied
                            // extras with the same keys.
                            setDownloadedIntent.putExtra ("com.example.app.extra.AUDIO_CACHE_FILENAME", audioFilename);
                            setDownloadedIntent.putExtra ("com.example.app.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra ("com.example.app.extra.PATH", path);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and later and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }

            // PROGRESS updates only the notification; the map and the broadcasts are left as they
            // are.
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra ("com.example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || currentCache.hasItem(fromUri))) {
                    // Missing byte counts default to 0.
                    long downloadedBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    if (toPath == null)
                        toPath = "";
                    else {
                        // The path is cut down to its last segment. For example, "/sdcard/a/b.mp3"
                        // has its last '/' at index 9, so substring(10) gives "b.mp3". A backslash
                        // is tried only when there is no '/', and a name without either separator
                        // is shown whole.
                        int n = toPath.lastIndexOf('/');
                        if (n < 0)
                            n = toPath.lastIndexOf('\\');
                        if (n >= 0) {
                            n++;
                            toPath = toPath.substring(n);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
                    // It uses the same id as startForeground, so it replaces the foreground
                    // notification rather than posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // CANCELLED sets the item status and does the same pending and counter bookkeeping as
            // DOWNLOADED, without a broadcast of its own.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra ("com.example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean toDecreaseDownloadCount = isCurrent || (AudioCacheService.this.isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (toDecreaseDownloadCount) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // ERROR sets the item status to ERROR and reports it, then does the same pending and
            // counter bookkeeping as DOWNLOADED.
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra ("com.example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // A downloader error message is sent as the FILE extra of a
                        // BROADCAST_ERROR. Without a message, the generic error with an empty FILE
                        // is sent.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.app.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        AudioCacheService.this.broadcastError();
                    boolean toDecreaseDownloadCount = isCurrent || (AudioCacheService.this.isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (toDecreaseDownloadCount) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles the outcome of SET_DOWNLOADED requests sent for downloads of other cache files. The
     * counter is lowered only while the key is still pending, so a download already settled by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The AUTOPLAY extras arrive here because the downloader's extras were copied into the
            // SET_DOWNLOADED intent.
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    if (intent.getBooleanExtra ("com.example.app.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException exp) {
                                // Ignore!
                            }
                        }
                    }
                    // The key is still pending only when the downloader receiver did not settle
                    // it, which happens when the current map had no item for it.
                    final boolean isPending = AudioCacheService.this.isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // The downloaded broadcast goes out whether or not the key was pending;
                        // only the counter bookkeeping depends on isPending.
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only settles pending and counter bookkeeping; nothing is
                // broadcast.
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean isPending = AudioCacheService.this.isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: no broadcast, and only the
                // bookkeeping for a key that is still pending.
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean isPending = AudioCacheService.this.isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * This counts the downloads that hold the service in the foreground. It is raised for every
     * download that starts, lowered on completion, cancellation or error, and
     * never goes below zero.
     */
    private int activeDownloadCount;
    
    /**
     * Each call raises the counter by one and posts or replaces the foreground notification under
     * the same id, so several downloads share one notification.
     */
    private void startForegroundNotification (Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Dispatches on the intent action. For save and load, an empty or missing FILENAME falls back
     * to currentFileName. For example, "" with current name "main" targets "main"; when both are
     * empty, the blank name is passed on and startSaver and loadCache ignore it. START_NOT_STICKY
     * means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flag, int startId) {
        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // NOP for the moment!
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            String targetFilename = ((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0) ? currentFileName : filename;
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // an item changed after the last completed save started.
            if (!intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(targetFilename);
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            String targetFilename = ((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0) ? currentFileName : filename;
            loadCache(targetFilename);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // Nothing to do.
        } else if (ACTION_DOWNLOAD.equals(action)) {
            final String fromUri = intent.getStringExtra ("com.example.app.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            // The intent form of download; its boolean result is discarded here.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (ACTION_DELETE.equals(action)) {
            final String fromUri = intent.getStringExtra ("com.example.app.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receives deletion results from the cache maps. When added is true the deletion is broadcast;
     * otherwise an error with the unable_to_delete_file text for toPath is sent.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String fromUri, String toPath, boolean added) {
            if (added) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created when the service object is constructed. onCreate attaches itemListener to it and
     * replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap (DEFAULT_CAPACITY, cacheMapListener);

    /**
     * Actions that onStartCommand acts on. START and SET_ITEM are accepted but do nothing.
     */
    public static final String
            ACTION_START = "com.example.app.AudioCache.action.START",
            ACTION_SAVE_CACHE = "com.example.app.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE = "com.example.app.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM = "com.example.app.AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD = "com.example.app.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.example.app.AudioCache.action.DELETE";

    /**
     * Actions this service broadcasts within the process. Each one carries CATEGORY_DEFAULT, so
     * receivers' filters must include that category.
     */
    public static final String
            BROADCAST_STATUS_CHANGE = "com.example.app.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_SAVED = "com.example.app.AudioCache.broadcast.SAVED",
            BROADCAST_LOADED = "com.example.app.AudioCache.broadcast.LOADED",
            BROADCAST_DOWNLOADING = "com.example.app.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = "com.example.app.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_CANCELLED = "com.example.app.AudioCache.broadcast.CANCELLED",
            BROADCAST_DELETED = "com.example.app.AudioCache.broadcast.DELETED",
            BROADCAST_ERROR = "com.example.app.AudioCache.broadcast.ERROR",
            BROADCAST_ALREADY_IN_CACHE = "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE";


    /**
     * Optional extra listener; itemListener calls it after broadcasting, only when it is non-null.
     */
    private AudioCache.StatusListener listener;
    /**
     * All are times from System.currentTimeMillis. For example, a change at 1000, a save started
     * at 1200 and a change at 1300 leave lastSaveTime at 1200 after SAVED, so 1300 > 1200 keeps
     * the cache unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * savingFileName and loadingFileName name the save and load in flight, with "" meaning none;
     * they stop duplicate starts and filter stale results. currentFileName names the current map,
     * with "" meaning unnamed. queuedFileName is a load to start once a save ends.
     */
    private String savingFileName, loadingFileName, currentFileName = "", queuedFileName = "";

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * The broadcast helpers differ only in action and extras; all send through
     * LocalBroadcastManager and so reach only receivers in this process.
     */
    void broadcastLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the item's file already exists and no download is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is an empty string here, whereas broadcastErrorMessage puts the item URI in FILE and
     * the text in ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.app.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every item status change counts as a cache change, which is what makes hasUnsavedChanges
     * true. It is broadcast with the status name under STATUS and the key under FILE.
     */
    private AudioCache.StatusListener itemListener = new AudioCache.StatusListener() {

        @Override
        public final void onStatusChanged (String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", status.name());
            intent.putExtra("com.example.app.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; "audio_cache" must be created before
        // getNotificationBuilder's notifications can appear there. It is set to low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel ("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
            currentCache = new AudioCacheMap (DEFAULT_CAPACITY, cacheMapListener);
        currentCache.changeListener = itemListener;
        // Each receiver is created and registered only when its field is null, so each is
        // registered at most once per service instance. onDestroy unregisters them and resets the
        // fields.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        } // if
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter ("com.example.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver also resets savingFileName to "", so no save
                // counts as in flight at start.
                savingFileName = "";
            }
        } // if
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        } // if
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        } // if
    }

    /**
     * Saves the current map under currentFileName only when something changed after the last
     * completed save started. startSaver ignores an empty name and a save of the same name already
     * running.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver (currentFileName, currentCache);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so that save's result broadcasts
        // do not reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs before currentCache is set to null, since saveCacheIfChanged passes
        // currentCache to startSaver. Afterwards the public accessors return their empty defaults.
        saveCacheIfChanged();
        if (currentCache != null) {
            currentCache.changeListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * URIs whose download is in flight. It is null whenever nothing is pending.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload (String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null set or a null URI, with no lookup.
     */
    final boolean isPending (String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
    }

    /**
     * Registering the map under its name before starting the saver makes it available through
     * getCacheMap. saveStartTime is taken before the start, so changes made during the save stay
     * newer than lastSaveTime. A second save of a different name replaces savingFileName, and
     * results for the earlier name are then ignored.
     */
    private void startSaver (String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(savingFileName))) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saverIntent.putExtra("com.example.app.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Built once and reused. setContentText changes the shared builder, so the last text stays
     * until it is set again. setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * A registered map is adopted with this service's listeners; with mergeWithPrevious, the
     * previous map is merged into it first. Otherwise an empty map is registered under the name
     * and its load is started. currentFileName changes last, in both cases.
     */
    private void selectCache (String filename, boolean mergeWithPrevious) {
        AudioCacheMap selectedCache = getCacheMap(filename);
        if (selectedCache != null)  {
            selectedCache.deleteListener = cacheMapListener;
            selectedCache.changeListener = itemListener;
            if (mergeWithPrevious && (currentCache != null) && (selectedCache != currentCache))
                selectedCache.merge(currentCache);
            currentCache = selectedCache;
        } else {
            currentCache = new AudioCacheMap (DEFAULT_CAPACITY, cacheMapListener);
            currentCache.changeListener = itemListener;
            registerCacheMap(filename, currentCache);
            loadCache(filename);
        }
        currentFileName = filename;
    }

    /**
     * Saves regardless of changes; startSaver still skips an empty name or a repeat of the save in
     * flight.
     */
    private void saveCache(String filename) {
        startSaver (filename, currentCache);
    }

    /**
     * True only when the last change is strictly later than the start of the last completed save;
     * equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Does nothing when this name is already loading. Unlike the saver and downloader, the loader
     * is started with plain startService.
     */
    final void loadCache (String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFileName))) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.app.extra.FILENAME", filename);
            loadingFileName = filename;
            startService (loaderIntent);
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * These four setters delegate to the current map and do nothing after onDestroy has cleared
     * it.
     */
    @Override
    public final void setItemSize (final String fromUri, final int size) {
        if (currentCache != null)
            currentCache.setSize(fromUri, size);
    }

    @Override
    public final void setItemSizeAndStatus (final String fromUri, final int size, final CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setSizeAndStatus(fromUri, size, status);
    }

    @Override
    public final void setItemStatus (final String fromUri, final CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus (fromUri, status);
    }

    @Override
    public final void setItemComplete (final String fromUri, final boolean status) {
        if (currentCache != null)
            currentCache.setComplete (fromUri, status);
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadFile (final String fromUri) {
        return this.download (fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its cached file exists (status READY plus
     * an already-in-cache broadcast), or when a download is started. Returns false for an empty
     * URI, no current map, or unavailable storage.
     */
    @Override
    public final boolean download (final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        if (isPending(fromUri))
            return true;
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            boolean cached = false;
            if ((!overwrite) && (currentCache.isFileCached(fromUri))) {
                final String item = currentCache.getFilePath(fromUri);
                // A URI the map reports as cached but whose file is missing falls through and is
                // downloaded again.
                if (new File(item).exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, item);
                    cached = true;
                }
            }
            if (!cached) {
                if (!StorageUtils.isAvailable())
                    return false;
                // The foreground notification and the counter are raised only for a download that
                // starts, since only its end lowers them again.
                startForegroundNotification (getNotificationBuilder().setContentText("").build());
                // Setting QUEUED bumps lastChangeTime through itemListener, and cancelDownload
                // treats QUEUED as cancellable.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Ensure that target directory exists.
                File outputDir = new File (currentCache.getDirectory());
                outputDir.mkdirs();
                // The new path is stored in the map first, and TO_PATH is then read back through
                // getFilePath.
                final String toPath = currentCache.newFilePath(fromUri);
                currentCache.setPath(fromUri, toPath);
                Intent intent = new Intent (this, FileDownloader.class);
                intent.putExtra ("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra ("com.example.app.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra ("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra ("com.example.app.extra.AUTOPLAY", autoPlay);
                // The current name lets the receivers work out isCurrent when the result returns,
                // even if the cache has been switched in between.
                intent.putExtra ("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra ("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra ("com.example.app.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // The pending entry makes a repeat request return early and lets the receivers
                // lower the counter when the download ends.
                addPendingDownload(fromUri);
            }
            return true;
        }
        return false;
    }
    
    /**
     * A cancel request is sent only for QUEUED or DOWNLOADING items. The counter and pending set
     * change later, when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload (final String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent ("com.example.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * For example, switching from "a" to "b" registers and saves "a", then selects "b" without
     * merging. Switching from an unnamed map merges its items into "b". With no map at all, "b" is
     * selected without merging.
     */
    @Override
    public final void switchCache (String filename) {
        if (filename.length() > 0)
            if (currentCache != null) {
                if (filename.equals(currentFileName))
                    return; // Hey, you don't need to switch to current cache!
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    registerCacheMap(currentFileName, currentCache);
                    saveCache(currentFileName);
                    selectCache(filename, false);
                } else
                    selectCache(filename, true);
            } else
                selectCache(filename, false);
    }

    /**
     * Returns true once the preconditions hold, even when the file path is empty or the delete
     * later fails; the outcome comes as a deleted or error broadcast. A file already missing just
     * resets the item to READY and not complete, without a broadcast.
     */
    @Override
    public final boolean deleteCachedFile (String fromUri) {
       if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0) && StorageUtils.isAvailable() && (currentCache.isFileCached(fromUri))) {
            final String filePath = currentCache.getFilePath(fromUri);
            if ((filePath != null) && (filePath.length() > 0)) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The map is taken now, since the cache may be switched or the service
                    // destroyed before the deletion ends.
                    final AudioCacheMap cache = currentCache;
                    DeleteFilesTask task = new DeleteFilesTask(ok -> {
                        if (ok) {
                            cache.setComplete (fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, filePath);
                        } else
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                    });
                    task.execute(filePath);
                } else {
                    currentCache.setComplete (fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }


    @Override
    public final CacheItem getItem(String fromUri) {
        // With no current map, an empty CacheItem is returned rather than null.
        return currentCache != null ? currentCache.getItem (fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return (currentCache != null) && (currentCache.hasItem (fromUri));
    }

    @Override
    public final boolean isFileCached(String fromUri) {
        return (currentCache != null) && (currentCache.isFileCached (fromUri));
    }

    /**
     * Returns "" once onDestroy has cleared the map.
     */
    @Override
    public final String getFilePath(String fromUri) {
        if (currentCache != null)
            return currentCache.getFilePath (fromUri);
        return "";
    }

    @Override
    public final String getItemPath(String fromUri) {
        return currentCache != null ? currentCache.getItemPath (fromUri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Starts a merge-and-delete load of another cache file unless it is the current one or was
     * flagged not found. AudioCacheLoaderReceiver then merges, adopts, deletes and flags the file.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean shouldLoad = true;
            if (filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
                // A missing flag reads as false, so a file is loaded unless a previous merge or a
                // not-found result flagged it.
                if (settings != null)
                    shouldLoad = !settings.getBoolean("notfound_" + filename, false);
            }
            if (shouldLoad)
                if (!(filename.equals(currentFileName))) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.example.app.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                    startService (loaderIntent);
                }
         }
    }
}
