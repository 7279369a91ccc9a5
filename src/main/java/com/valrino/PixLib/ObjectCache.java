/*
 * LruCache with eviction by key and a resize that also accepts sizes of zero or less, which empty
 * the cache.
 */
package com.valrino.PixLib;

import android.util.LruCache;

/** LruCache that may also be sized to zero or less, which evicts everything. */
public class ObjectCache<K, V> extends LruCache<K, V> {
    public ObjectCache(int maxSize) {
        super(maxSize);
    }

    public void evict(K key) {
        remove(key);
    }

    @Override
    public void resize(int maxSize) {
        if (maxSize <= 0) {
            // LruCache.resize throws for sizes of 0 or less, so trimToSize(-1) evicts every entry
            // instead and leaves the old max size in place.
            trimToSize(-1);
        } else {
            super.resize(maxSize);
        }
    }
}
