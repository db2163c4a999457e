package com.sollario.infinity.components;

public class Listeners {
    public interface CacheListener {
        void cacheEntry(com.android.volley.Cache.Entry cache, String url);
    }
}
