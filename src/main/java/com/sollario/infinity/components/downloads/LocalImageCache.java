/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by the string the loader passes.
 * Once their byte total passes the limit, the least recently used bitmaps are evicted.
 */
package com.sollario.infinity.components.downloads;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache for an ImageLoader. It is sized in bytes, at an eighth of the
 * maximum heap.
 */
public class LocalImageCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> cache;

    public LocalImageCache() {
        // Example: a 256 MB maximum heap gives a 32 MB limit; Math.min keeps the int cast from
        // overflowing on very large heaps.
        int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counting bytes rather than entries is what makes maxSize a byte budget.
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
