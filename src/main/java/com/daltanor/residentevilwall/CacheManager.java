package com.daltanor.residentevilwall;

//  Implemented by the services that keep a cache of downloaded files
public interface CacheManager {
    //  Told of every change of an item's status
    interface StatusListener {
        /**
         * Called outside the map's lock, on whatever thread changed the status.
         */
        void statusChanged(String key, CacheItem.Status status);
    }
}
