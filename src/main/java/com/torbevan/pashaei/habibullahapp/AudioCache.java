package com.torbevan.pashaei.habibullahapp;

import android.app.PendingIntent;

/**
 * A cache of downloaded audio files, keyed by the URI that each file was downloaded from.
 * AudioCacheService is one; the player screens reach it through its ServiceBinder.
 */
public interface AudioCache {

    /**
     * Told of each change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemSize(String fromUri, int size);

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemComplete(String fromUri, boolean status);

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String fromUri);

    void switchCache(String filename);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isFileCached(String fromUri);

    String getFilePath(String fromUri);

    String getItemPath(String fromUri);

    String getCacheDirectory();

    void mergeAndDelete(String filename);
}
