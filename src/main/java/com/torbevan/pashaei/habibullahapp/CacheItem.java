package com.torbevan.pashaei.habibullahapp;

/**
 * One entry of an AudioCacheMap: the file kept for one URI and the state of its download.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public Status status = Status.READY;
    /**
     * True once the whole file has been downloaded to path.
     */
    public boolean complete;

    /**
     * Returns a new item with no file, as for a URI that the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
