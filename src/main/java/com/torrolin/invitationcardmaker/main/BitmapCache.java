/*
 * A single, lazily made, process-wide LRU cache of bitmaps keyed by string. Both the limit and
 * each entry's size are counted in kilobytes, so they share one unit, and the least recently used
 * entries are evicted once the total passes the limit.
 */
package com.torrolin.invitationcardmaker.main;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Rendered template thumbnails by key, held in an eighth of the app's memory.
 */
public class BitmapCache {

    private static BitmapCache instance;
    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        // For example, a 256 MB heap limit gives 262144 KB / 8 = 32768 KB for thumbnails.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
