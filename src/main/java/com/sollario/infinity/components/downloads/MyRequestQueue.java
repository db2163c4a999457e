/*
 * A thin RequestQueue subclass that only forwards the cache, network and thread count to Volley's
 * constructor, adding no behaviour of its own.
 */
package com.sollario.infinity.components.downloads;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

/**
 * Volley request queue used by RequestQueueSingleton. getCache() returns the cache given here
 * (the temporary cache).
 */
public class MyRequestQueue extends RequestQueue {

    public MyRequestQueue(Cache cache, Network network, int threadPoolSize) {
        super(cache, network, threadPoolSize);
    }
}
