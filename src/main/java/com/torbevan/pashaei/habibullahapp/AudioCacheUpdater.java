/*
 * Handles only SET_DOWNLOADED intents: it takes the map registered with AudioCacheService under
 * the given file name, else reads that file, else starts an empty map when the file is missing. It
 * marks the key's entry as a complete download at the given path, writes the whole map back to the
 * file and broadcasts SAVED, with the path and the autoplay extras, or ERROR. The service stays in
 * the foreground only for the length of one intent.
 */
package com.torbevan.pashaei.habibullahapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, in the foreground, and
 * broadcasts the outcome.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        // Any other action does nothing beyond the foreground notification, which is still
        // stopped.
        if ("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            setDownloaded(intent);
        stopForeground(true);
    }

    private void setDownloaded(Intent intent) {
        final String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.app.extra.KEY");
        final String path = intent.getStringExtra("com.example.app.extra.PATH");
        Intent broadcast;
        try {
            // The registered map is the newest state of the file; else the file, else a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A corrupt file makes read throw IOException or JSONException, which the outer catch
            // turns into ERROR, and the file is not written.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename, AudioCacheService.DEFAULT_CAPACITY);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.DEFAULT_CAPACITY, null);
                }
            }
            // Status goes last because only setStatus tells the map's change listener, and by then
            // the path and the complete flag are already in place.
            map.setPath(key, path);
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The write replaces the file with every entry of this map, not just the one changed.
            map.write(this, filename);
            broadcast = new Intent("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.example.app.extra.PATH", path);
            broadcast.putExtra("com.example.app.extra.AUTOPLAY", intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            broadcast.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
        } catch (IOException | JSONException e) {
            // The ERROR broadcast carries only the key, with no path or autoplay extras.
            broadcast = new Intent("com.example.app.AudioCacheUpdater.broadcast.ERROR");
        }
        // Both outcomes get the default category and the key.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.app.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
