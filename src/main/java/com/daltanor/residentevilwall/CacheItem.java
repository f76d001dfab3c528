package com.daltanor.residentevilwall;

//  The record of one file in an AudioCacheMap
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * These defaults are what empty() returns: READY, not cached, no file name, index and offset
     * 0.
     */
    Status status = Status.READY;
    boolean cached;
    String fileName = "";
    int index;
    int offset;

    //  Returns an item that stands for "no item"
    public static CacheItem empty() {
        // A new item for each call, so a caller that changes it affects no one else.
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    public boolean isCached() {
        return cached;
    }

    public String getFileName() {
        return fileName;
    }

    public int getIndex() {
        return index;
    }

    public int getOffset() {
        return offset;
    }
}
